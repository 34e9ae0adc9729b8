/*
 * Runs the main camera screen: a ZXing view decodes QR codes live or from a picked photo, and each
 * decoded text is wrapped in a Result and passed to ResultActivity. The lifecycle drives the
 * scanner: onResume acquires the wake lock, reloads the vibrate and sound preferences and starts
 * camera, scan box and spotting, onPause releases the lock and onStop stops the camera. The
 * resumed flag is set in onResume and cleared once a result is handled, so one result is acted on
 * per resume. Request codes tie things together: 11 is camera permission, 22 storage permission, 1
 * the photo picker and 888 an install outcome.
 */
package com.ralrotro.qrcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import api.notifitbx.Router_Notifitbx;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.zenvivel.privacy.PraiseDialog;
import com.zenvivel.privacy.WebFeedBackActivity;
import com.zenvivel.umlibrary.EventReporter;
import com.zenvivel.utils.AppInfo;
import com.zenvivel.utils.DeviceInfo;
import com.dt.idobox.weekday.IWDNotification;
import com.dtbus.ggs.KGSManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralrotro.qrcode.utils.AppPrefs;
import com.sydo.appwall.AppWallActivity;
import com.sydo.appwall.AppWallConfig;
import com.tools.permissions.library.PermissionHelper;

import net.sourceforge.zbar.Symbol;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScanActivity extends AppCompatActivity implements QRCodeView.Delegate, PermissionHelper.PermissionCallbacks {

    /**
     * Screen-dim wake lock made in onCreate, acquired in each onResume and released in each
     * onPause, so the screen is held on only while this screen is in front.
     */
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    ImageView generateButton;

    private ZXingView scanView;
    private FloatingActionButton flashButton, wallButton;
    /**
     * Flashlight state for the toggle button; onPause resets it to false, so onResume shows the
     * off icon and the next tap turns the light on.
     */
    boolean flashOn = false;
    /**
     * Gate for onScanQRCodeSuccess: true from onResume until the first result is handled.
     */
    private boolean resumed;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private boolean vibrateOnResult, soundOnResult;
    /**
     * Milliseconds passed to Vibrator.vibrate for each handled result.
     */
    private long vibrateDuration = 200L;

    private LinearLayout noCameraLayout;
    private Button cameraPermissionButton;
    /**
     * Requested with code 11 from the button in the no-camera layout.
     */
    private String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * Checked before the photo picker opens and requested with code 22 when missing.
     */
    private String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Built with no looper argument, so it posts to the thread that creates the activity; it runs
     * the delayed scan restart and the tone release.
     */
    Handler handler = new Handler();

    /**
     * Repeats the three start calls of onResume 800 ms later; used once the camera permission is
     * granted.
     */
    private void restartScanDelayed() {
        handler.postDelayed(() -> {
            scanView.startCamera();
            scanView.showScanRect();
            scanView.startSpot();
        }, 800L);
    }

    // Remote switches decide whether the notification toolbox and the app wall entry are shown
    private void initKgsSwitches() {
        // Keyed by package name, device id and version name; on failure nothing is changed, so the
        // wall button keeps its layout visibility.
        KGSManager manager = new KGSManager(this, getPackageName(), DeviceInfo.getDeviceId(ScanActivity.this), AppInfo.getVersionName(ScanActivity.this));
        manager.initSwitchState(new KGSManager.Listener() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onSucess() {

            }

            @Override
            @SuppressLint("RestrictedApi")
            public void onResult() {
                KGSManager.Companion.getKGStatus(KGSManager.Companion.getWEBVIEW(), ScanActivity.this);

                // The TZL switch shows the notification only when the router instance exists.
                if (KGSManager.Companion.getKGStatus(KGSManager.Companion.getTZL(), ScanActivity.this)) {
                    if (Router_Notifitbx.getInstance() != null) {
                        Router_Notifitbx.getInstance().initPlatform(ScanActivity.this);
                        Router_Notifitbx.getInstance().showINotification(ScanActivity.this);
                    }
                }

                // The GJX switch decides the wall button's visibility, and each time it is shown a
                // box_show event is tracked.
                if (KGSManager.Companion.getKGStatus(KGSManager.Companion.getGJX(), ScanActivity.this)) {
                    wallButton.setVisibility(View.VISIBLE);
                    EventReporter.INSTANCE.trackEvent(ScanActivity.this, "box_show");
                } else {
                    wallButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showPrivacyDialog() {
        // Both stored flags must be true; onDestroy sets the first-praise flag, which this reads
        // on a later creation.
        if (AppPrefs.isFirstPraise(this)) {
            if (AppPrefs.isPraised(this)) {
                PraiseDialog dialog = new PraiseDialog(this, new PraiseDialog.PraiseDialogListener() {
                    @Override
                    public void onRate() {
                        // Rating, complaining, closing or ticking no-again each set praised to
                        // false, which stops the dialog from showing on later launches.
                        AppPrefs.setPraised(ScanActivity.this, false);
                    }

                    @Override
                    public void onComplain() {
                        AppPrefs.setPraised(ScanActivity.this, false);
                        startActivity(new Intent(ScanActivity.this, WebFeedBackActivity.class));
                    }

                    @Override
                    public void onClose() {
                        AppPrefs.setPraised(ScanActivity.this, false);
                    }

                    @Override
                    public void onNoAgainChanged(boolean noAgain) {
                        if (noAgain) {
                            AppPrefs.setPraised(ScanActivity.this, false);
                        }
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Single-image picker whose result returns to onActivityResult with request code 1.
     */
    public void openPhotoPicker() {
        File photoDir = null;

        Intent photoPickerIntent = new BGAPhotoPickerActivity
                .IntentBuilder(this)
                .cameraFileDir(photoDir)
                .maxChooseCount(1)
                .selectedPhotos(null)
                .pauseOnScroll(false)
                .build();
        startActivityForResult(photoPickerIntent, 1);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanning and the scan rect restart on every return, whatever the request.
        scanView.startSpotAndShowRect();
        if (resultCode == RESULT_OK && requestCode == 1) {
            // maxChooseCount is 1, so only the first path is used; the decoded text arrives
            // through onScanQRCodeSuccess.
            ArrayList<String> selectedImages = BGAPhotoPickerActivity.getSelectedPhotos(data);
            String picturePath = selectedImages.get(0);
            scanView.decodeQRCode(picturePath);
        }

        // Install outcome: RESULT_OK counts as installed, RESULT_FIRST_USER as cancelled and any
        // other code as failed; each is tracked and logged.
        if (requestCode == 888) {
            if (resultCode == RESULT_OK) {
                EventReporter.INSTANCE.trackEvent(this, "pkg_install_ok");
                Log.e("packer", "pkg_install_ok");
            } else if (resultCode == RESULT_FIRST_USER) {
                EventReporter.INSTANCE.trackEvent(this, "dl_install_cannel");
                Log.e("packer", "dl_install_cannel");
            } else {
                EventReporter.INSTANCE.trackEvent(this, "dl_install_failed");
                Log.e("packer", "dl_install_failed");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // getResources is called for its side effect of resetting the font scale before super
        // handles the change.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Keep Scan");

        new HistoryDbHelper(this);

        flashButton = findViewById(R.id.fab_flash);
        wallButton = findViewById(R.id.fab_app_wall);
        generateButton = findViewById(R.id.btnGenerate);

        scanView = findViewById(R.id.zxingview);
        noCameraLayout = findViewById(R.id.layout_no_camera);
        cameraPermissionButton = findViewById(R.id.btn_grant_camera_permission);

        // Routes decode results, camera-open errors and brightness changes to this activity's
        // Delegate methods.
        scanView.setDelegate(this);

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Icon, light and flag switch together; only turning the light on is tracked.
                if (flashOn) {
                    flashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);
                    scanView.closeFlashlight();
                    flashOn = false;
                } else {
                    EventReporter.INSTANCE.trackEvent(ScanActivity.this, "flashlight_lighten");
                    flashButton.setImageResource(R.drawable.ic_flash_on_white_24dp);
                    scanView.openFlashlight();
                    flashOn = true;
                }
            }
        });

        wallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared config is filled in on each click before AppWallActivity starts, then
                // the click is tracked with name fp.
                AppWallConfig appWallConfig = AppWallConfig.Companion.getInstance();
                appWallConfig.setTitle("推荐列表");
                appWallConfig.setTitleColor("#ffffff");
                appWallConfig.setToolbarColor("#303F9F");
                appWallConfig.setBackIcon(R.drawable.back);
                startActivity(new Intent(ScanActivity.this, AppWallActivity.class));

                HashMap<String, String> map = new HashMap<>();
                map.put("name", "fp");
                EventReporter.INSTANCE.trackEventWithMap(ScanActivity.this, "app_wall_entrance_click", map);
            }
        });

        initKgsSwitches();

        // Build-time flag decides whether the weekday notification is shown.
        if (BuildConfig.isHaveWeekDayNotifi) {
            IWDNotification.showWeekDayNoti(this);
        }

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.INSTANCE.trackEvent(ScanActivity.this, "generator_click");
                Intent intent = new Intent(ScanActivity.this, GenerateActivity.class);
                startActivity(intent);
            }
        });

        cameraPermissionButton.setOnClickListener(view -> {
            // Code 11 leads to onPermissionsGranted, which hides the no-camera layout and restarts
            // scanning.
            PermissionHelper.getInstance().requestPermissions(this, "该功能需要相机权限", 11, cameraPermissions);
        });

        // Runs last in onCreate, after every view and listener is set.
        showPrivacyDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The scanner is stopped and destroyed before super; the first-praise flag is then set for
        // the next creation.
        scanView.stopSpot();
        scanView.onDestroy();
        super.onDestroy();
        AppPrefs.setFirstPraise(this, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; any other item goes to super.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_history) {
            EventReporter.INSTANCE.trackEvent(this, "history_click");
            Intent launchHistoryIntent = new Intent(this, HistoryActivity.class);
            startActivity(launchHistoryIntent);
            return true;
        } else if (id == R.id.action_settings) {
            Intent launchPrefsIntent = new Intent(this, SettingsActivity.class);
            startActivity(launchPrefsIntent);
            return true;
        } else if (id == R.id.action_about) {
            Intent launchAboutIntent = new Intent(this, AboutActivity.class);
            startActivity(launchAboutIntent);
            return true;
        } else if (id == R.id.action_photo) {
            // Without storage permission the picker opens later from onPermissionsGranted with
            // code 22.
            if (!PermissionHelper.getInstance().hasPermissions(this, storagePermissions)) {
                PermissionHelper.getInstance().requestPermissions(this, "相册权限需要存储权限才能访问", 22, storagePermissions);
            } else {
                openPhotoPicker();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the acquire in onResume.
        wakeLock.release();
        EventReporter.INSTANCE.trackPause(this);
        flashOn = false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.e("joker", "onPointerCaptureChanged:" + hasCapture);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Also hands the results to PermissionHelper along with this activity, which implements
        // its PermissionCallbacks.
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the gate so the next decode opens a result page.
        resumed = true;

        wakeLock.acquire();
        EventReporter.INSTANCE.trackResume(this);
        // With readAgain false, defaults are written only if never set before; reloading here lets
        // settings changes apply on return, and both keys fall back to false when absent.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_general, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        vibrateOnResult = prefs.getBoolean("notification_vibrate", false);
        soundOnResult = prefs.getBoolean("notification_sound", false);

        // Only the off icon is set here; a true flag leaves the icon as it is.
        if (!flashOn) {
            flashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);
        }

        // Started on every resume and stopped in onStop.
        scanView.startCamera();
        scanView.showScanRect();
        scanView.startSpot();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        scanView.stopCamera();
        super.onStop();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Code 11 hides the no-camera notice and restarts scanning after the delay; code 22 opens
        // the picker.
        if (requestCode == 11) {
            noCameraLayout.setVisibility(View.GONE);
            restartScanDelayed();
        } else if (requestCode == 22) {
            openPhotoPicker();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    private void openResultPage(String encoded, int type) {
        // Reassigns the prefs field to the private scan file; onResume points it back at the
        // default preferences.
        prefs = getSharedPreferences("scan", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // new_result_flag is set before ResultActivity opens; apply writes it asynchronously.
        prefsEditor.putBoolean("new_result_flag", true);
        prefsEditor.apply();
        Intent toResultIntent = new Intent(this, ResultActivity.class);
        Result result;
        // The text and symbol type travel as one Parcelable under qrcodekey.
        result = new Result(this, encoded, type);
        Bundle b = new Bundle();
        b.putParcelable("qrcodekey", result);
        toResultIntent.putExtras(b);
        startActivity(toResultIntent);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Log.e("joker", "onScanQRCodeSuccess:" + result);
        // Results are ignored unless the gate is open; it closes at the end whether or not the
        // text was null, so later decodes wait for the next onResume.
        if (resumed) {
            Vibrator vibrator;
            if (vibrateOnResult) {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(vibrateDuration);
            }
            if (soundOnResult) {
                // ToneGenerator volume ranges from 0 to 100, so this beeps at full volume on the
                // alarm stream; the generator is released once the beep is over.
                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                handler.postDelayed(toneGenerator::release, 500);
            }
            if (result != null) {
                // Live and photo decodes both arrive here, so the type is always Symbol.QRCODE.
                openResultPage(result, Symbol.QRCODE);
            } else {
                // A null result shows an error toast instead of opening a page.
                Toast.makeText(this, "识别错误！", Toast.LENGTH_SHORT).show();
            }
            resumed = false;
            EventReporter.INSTANCE.trackEvent(this, "onQRCodeRead");
        }
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        // The dark-light hint is appended once when dark and cut off when light returns: tip A
        // becomes A plus the hint, then back to A; anything after the hint is cut too.
        String msg = scanView.getScanBoxView().getTipText();
        String tipText = "\n环境过暗，请打开闪光灯";
        if (isDark) {
            if (!msg.contains(tipText)) {
                scanView.getScanBoxView().setTipText(msg + tipText);
            }
        } else {
            if (msg.contains(tipText)) {
                msg = msg.substring(0, msg.indexOf(tipText));
                scanView.getScanBoxView().setTipText(msg);
            }
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // Shows the no-camera layout with its permission button and tracks the event.
        noCameraLayout.setVisibility(View.VISIBLE);
        EventReporter.INSTANCE.trackEvent(this, "cameraNotFound");
    }
}
