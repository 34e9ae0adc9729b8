/*
 * Shows the most recent scan history rows from HistoryDbHelper in a list, lets the user reopen one
 * as a result screen, and offers a menu action that erases all history. onCreate sets up the list,
 * up navigation and the database helper; onResume calls loadHistory, which builds a new
 * SimpleCursorAdapter over queryRecent(20) and swaps it in. A tap reads the row's item text and id
 * from the adapter's cursor, looks up its barType, wraps both in a Result and passes it to
 * ResultActivity. Font scale is pinned to 1 through getResources, as in the other screens.
 */
package com.ralrotro.qrcode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.zenvivel.umlibrary.EventReporter;
import com.dt.h5toolbox.R;

public class HistoryActivity extends AppCompatActivity {
    /**
     * Log tag used when printing the looked-up barType.
     */
    private final String tag = HistoryActivity.class.getSimpleName();
    private ListView historyList;
    /**
     * Created once in onCreate and reused by every load, lookup and clear.
     */
    private HistoryDbHelper dbHelper;

    private void loadHistory() {
        // Column names and view ids pair up by position: type goes to text_type, item to
        // text_item, _id to text_id and scantime to text_scantime.
        String[] columns = {HistoryDbHelper.TYPE_COLUMN, HistoryDbHelper.ITEM_COLUMN, HistoryDbHelper.ID_COLUMN, HistoryDbHelper.SCANTIME_COLUMN};
        int[] resIds = {R.id.text_type, R.id.text_item, R.id.text_id, R.id.text_scantime};
        // At most 20 rows, newest first; the cursor belongs to the adapter built below and is
        // closed when a later load or clear replaces it.
        Cursor cursor = dbHelper.queryRecent(20);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(HistoryActivity.this, R.layout.history_list_item,
                cursor, columns, resIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only text_type gets custom text; returning false for the other views lets the
                // adapter fill them with the raw column value.
                switch (view.getId()) {
                    case R.id.text_type:
                        // The type column is an integer in the table, and getString turns it into
                        // its decimal text, so a stored 2 matches case "2" and shows scan_info
                        // followed by qrcode_url.
                        String type = cursor.getString(cursor.getColumnIndex("type"));
                        switch (type) {
                            case "1":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.qrcode_text));
                                break;
                            case "2":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.qrcode_url));
                                break;
                            case "3":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.qrcode_wifi));
                                break;
                            case "4":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.qrcode_contact));
                                break;
                            case "5":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.qrcode_mail));
                                break;
                            case "6":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.qrcode_phone));
                                break;
                            case "7":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.qrcode_sms));
                                break;
                            case "8":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.qrcode_location));
                                break;
                            case "9":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.other));
                                break;
                            case "10":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.qrcode_app));
                                break;
                            case "11":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.qrcode_email));
                                break;
                            case "12":
                                ((TextView) view).setText(getResources().getString(R.string.scan_info) + getResources().getString(R.string.map));
                                break;
                            // Any other type value leaves the view text unchanged, but true is
                            // still returned so the adapter does not write the raw number.
                            default:
                                break;
                        }
                        return true;
                }
                return false;
            }
        });
        // The old adapter is read before the new one is set so its cursor can be closed after the
        // list has switched over.
        CursorAdapter previous = (CursorAdapter) historyList.getAdapter();
        historyList.setAdapter(adapter);
        if (previous != null) {
            previous.changeCursor(null); // closes the cursor of the last resume
        }
        dbHelper.getWritableDatabase().close();
    }

    @Override
    public Resources getResources() {
        // Same font scale reset as in GenerateActivity: any fontScale other than 1 is replaced by
        // a default configuration.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1) {
            Configuration defaultConfiguration = new Configuration();
            defaultConfiguration.setToDefaults();
            resources.updateConfiguration(defaultConfiguration, resources.getDisplayMetrics());
        }

        return resources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the reset when the font size setting changes while the list is showing.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        historyList = findViewById(R.id.listview_history);
        // Shows the up arrow in the action bar; its click arrives as android.R.id.home in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dbHelper = new HistoryDbHelper(this);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening an item from history sets new_result_flag in the scan preferences to
                // false before the result screen starts.
                SharedPreferences scanPreferences = getSharedPreferences("scan", MODE_PRIVATE);
                SharedPreferences.Editor scanEditor = scanPreferences.edit();
                scanEditor.putBoolean("new_result_flag", false);
                scanEditor.apply();
                // The adapter's item at a position is its cursor already moved to that row, so the
                // columns are read from the tapped entry.
                Cursor itemAtPosition = (Cursor) parent.getItemAtPosition(position);
                String item = itemAtPosition.getString(itemAtPosition.getColumnIndex(HistoryDbHelper.ITEM_COLUMN));
                int rowId = itemAtPosition.getInt(itemAtPosition.getColumnIndex(HistoryDbHelper.ID_COLUMN));
                // barType stays 0 only if the row id is -1; otherwise it is read again from the
                // database, and getBarTypeById gives -1 if the row no longer exists.
                int barType = 0;
                if (rowId != -1) {
                    barType = dbHelper.getBarTypeById(rowId);
                }
                Log.d(tag, String.valueOf(barType));
                // The Result is put in the intent extras as a Parcelable under the key qrcodekey.
                Result result = new Result(HistoryActivity.this, item, barType);
                //以下为处理传递
                Intent intent = new Intent(HistoryActivity.this, ResultActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("qrcodekey", result);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_clear_history:
                // The confirmation dialog only appears when the list has rows; on an empty list
                // the item still returns true, so the tap is consumed with no effect.
                if (historyList.getCount() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.dialog_message_clear_history)
                            .setTitle(R.string.dialog_title_clear_history);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Only the positive button erases anything; cancel just dismisses the
                            // dialog.
                            clearHistory();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
                    builder.show();
                }
                return true;
            case android.R.id.home:
                // The up arrow finishes this activity rather than starting a parent screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with trackResume in onResume so the reporter sees each time the screen is shown
        // and left.
        EventReporter.INSTANCE.trackPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requery on every resume so entries added elsewhere appear; each call builds a new cursor
        // and adapter, and closes the previous cursor.
        loadHistory();
        EventReporter.INSTANCE.trackResume(this);
    }

    private void clearHistory() {
        // Drops and recreates the table, then closes the shown cursor and removes the adapter; the
        // list stays empty until the next onResume reloads it.
        dbHelper.clearHistory();
        ((CursorAdapter) historyList.getAdapter()).changeCursor(null);
        historyList.setAdapter(null);
    }
}
