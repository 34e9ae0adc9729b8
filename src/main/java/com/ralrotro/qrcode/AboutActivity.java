/*
 * Shows an about screen with the app version and three list buttons: one asks the update agent for
 * a new version, one opens the feedback screen, and one opens the store listing for this package.
 * onCreate registers a static update listener that turns the result of checkUpdate into a dialog
 * or a toast, and onDestroy clears that listener again. onResume and onPause report the screen's
 * visibility to the analytics agent.
 */
package com.ralrotro.qrcode;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrotro.qrcode.widgets.ListButton;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

public class AboutActivity extends AppCompatActivity {

    /**
     * Holds the activity so the anonymous listeners below can pass it wherever a Context is
     * needed.
     */
    Context context = this;
    private ListButton feedbackButton;
    private ListButton checkUpdateButton;
    UmengUpdateAgent updateAgent;
    private TextView versionText;
    private ListButton rateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        checkUpdateButton = findViewById(R.id.button_check_update);
        checkUpdateButton.setTextViewText(getString(R.string.action_check_update));

        feedbackButton = findViewById(R.id.button_feedback);
        feedbackButton.setTextViewText(getString(R.string.action_feedback));

        versionText = findViewById(R.id.text_version);
        rateButton = findViewById(R.id.button_rate);
        rateButton.setTextViewText(getString(R.string.rate_title));

        //check for updates
        UmengUpdateAgent.setUpdateAutoPopup(false);
        // With automatic popups off, this listener decides what the user sees. A found update
        // opens the agent's dialog, no update or a timeout gives a toast, and an ignored update or
        // a missing Wi-Fi link is dropped silently. Other status values fall through the switch
        // with no effect.
        UmengUpdateAgent.setUpdateListener(new UmengUpdateAgent.UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int status, UpdateResponse updateResponse) {
                switch (status) {
                    case UpdateStatus.Yes:
                        UmengUpdateAgent.showUpdateDialog(context, updateResponse);
                        break;
                    case UpdateStatus.No:
                        Toast.makeText(context, getString(R.string.no_updates), Toast.LENGTH_SHORT).show();
                        break;
                    case UpdateStatus.IGNORED:
                        //update ignored
                        break;
                    case UpdateStatus.NoneWifi:
                        //none wifi
                        break;
                    case UpdateStatus.Timeout:
                        Toast.makeText(context, getString(R.string.update_time_out), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });

        // Stays null if the package lookup throws, since the catch below swallows every exception.
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e){} // won't occur
        versionText.setText("V"+versionName);

        checkUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.ralrotro.qrcode"));

                // Without a handler for market URIs, startActivity would throw, so a missing store
                // is reported with a toast instead.
                if (intent.resolveActivity(getPackageManager()) != null){
                    startActivity(intent);
                }
                else {
                    Toast.makeText(context, getString(R.string.market_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The update listener is static; dropping it lets this screen go.
        UmengUpdateAgent.setUpdateListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {
        // Only the Up arrow is handled here. It closes the screen and reports the item as
        // consumed, while every other item goes to the superclass.
        boolean superCall = true;

        if ( menuItem.getItemId() == android.R.id.home ) {
            finish();
            superCall = false;
        }

        return superCall ? super.onOptionsItemSelected( menuItem ) : true;

    }

    /**
     * Starts a manual check; its outcome arrives through the listener registered in onCreate.
     */
    public void checkUpdate(){
        UmengUpdateAgent.update(this);
    }

    public void openFeedback(){
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.startFeedbackActivity();
    }
}
