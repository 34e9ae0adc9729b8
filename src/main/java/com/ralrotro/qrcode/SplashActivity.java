/*
 * Runs the launch screen. Until the user accepts the privacy dialog, every launch shows that
 * dialog. Accepting initializes the SDKs, asks for phone-state permission and then starts a splash
 * ad; once accepted, later launches go straight to the ad. Each of the four ad outcomes calls
 * proceed(), which opens ScanActivity and finishes this screen. The readyToProceed flag, cleared
 * in onPause and set in onResume, delays that navigation until the activity is back in the
 * foreground. The activity also pins the font scale to the default and reports launch and
 * lifecycle events.
 */
package com.ralrotro.qrcode;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.zenvivel.privacy.PrivacyDialog;
import com.zenvivel.umlibrary.EventReporter;
import com.zenvivel.utils.AppInfo;
import com.zenvivel.utils.DeviceInfo;
import com.dtbus.ggs.KGSManager;
import com.vallelia.news.splashlibrary.callback.SplashAdListener;
import com.vallelia.news.splashlibrary.view.SplashAdBuilder;
import com.vallelia.news.splashlibrary.view.SplashView;
import com.ralrotro.qrcode.utils.AppPrefs;
import com.ralrotro.qrcode.utils.FirstLaunchPrefs;
import com.ralrotro.qrcode.utils.SdkInitializer;
import com.tools.permissions.library.PermissionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends FragmentActivity implements PermissionHelper.PermissionCallbacks {

    /**
     * Only READ_PHONE_STATE is requested, and only on API 23 and above.
     */
    private String[] permissions = {Manifest.permission.READ_PHONE_STATE};
    /**
     * Set on the first showSplash call so splashView.start() runs once, even though the
     * already-granted, granted and denied paths can each call showSplash.
     */
    private boolean splashShown = false;
    /**
     * Taken from the launching intent's "isIcon" extra (default true) and used only to tag the
     * launch analytics event.
     */
    private boolean showIcon = true;

    private FrameLayout splashContainer;
    private SplashView splashView;

    private void initKgs() {

        // Builds the switch manager from the package name, distribution channel and version code,
        // then starts fetching switch state; the listener callbacks take no action on any outcome.
        KGSManager manager = new KGSManager(this, getPackageName(), DeviceInfo.getChannel(this), AppInfo.getVersionCode(this));
        manager.initSwitchState(new KGSManager.Listener() {
            @Override
            public void onSucess() {

            }

            @Override
            public void onResult() {
            }

            @Override
            public void onFailure() {

            }
        });
    }

    private void initSplashAd() {
        // Needs splashContainer, which onCreate looks up first, because the ad is attached to that
        // container; the view is only built here and is started later by showSplash.
        splashView = new SplashAdBuilder(this)
                .setContainer(splashContainer)
                .setGdtPosId("YOUR_GDT_SPLASH_POS_ID")
                .setAppId("YOUR_TT_APP_ID")
                .setTtPosId("YOUR_TT_SPLASH_POS_ID")
                .setShowSkip(true)
                .setListener(new SplashAdListener() {
                    // Every listener outcome calls proceed(), so the scanner opens whether the ad
                    // fails, is clicked, is skipped or finishes.
                    @Override
                    public void onFail() {
                        proceed();
                    }

                    @Override
                    public void onClick() {
                        proceed();
                    }

                    @Override
                    public void onSkip() {
                        proceed();
                    }

                    @Override
                    public void onSuccess() {
                        proceed();
                    }
                }).build();
    }
    private void requestPermissions() {
        // Below API 23 permissions are granted at install time, so the splash starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = PermissionHelper.getInstance().hasPermissions(this, permissions);

            if (granted){
                showSplash();
            } else {
                // Request code 11. The outcome comes back through onRequestPermissionsResult,
                // which hands it to PermissionHelper, which then calls onPermissionsGranted or
                // onPermissionsDenied; both start the splash.
                PermissionHelper.getInstance().requestPermissions(this, "", 11, permissions);
            }
        } else {
            showSplash();
        }
    }

    /**
     * Foreground gate, false while paused or before the first resume. Trace: onResume sets it
     * true, then an ad callback calls proceed() and the scanner opens at once. If the callback
     * comes after onPause cleared it, proceed() only sets it true, and the next onResume calls
     * proceed() again, which then opens the scanner.
     */
    public boolean readyToProceed = false;

    // Opens the scanner when already marked ready; otherwise only marks it ready for the next call.
    private void proceed() {
        if (readyToProceed) {
            startActivity(new Intent(this, ScanActivity.class));
            // finish() takes the splash off the back stack, so leaving the scanner does not return
            // to it.
            finish();
        } else {
            readyToProceed = true;
        }
    }

    private void showSplash() {
        if (!splashShown) {
            splashShown = true;
            splashView.start();
        }
    }

    @Override
    public Resources getResources() {
        // Resource lookups through this activity and onConfigurationChanged both land here, so the
        // font scale is checked each time; for example, a system scale of 1.3 is replaced by a
        // default Configuration whose scale is 1 before the resources are returned.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        //如果字体大小不等于标准值，则将其改为标准值。
        if (configuration.fontScale != 1) {
            configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        //如果字体大小发生变化，则将其更改为默认值，不受系统字体大小影响。
        if (config.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the framework rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        // Looked up before initSplashAd, which hands this container to the ad builder.
        splashContainer = findViewById(R.id.splash);
        initKgs();
        initSplashAd();
        Log.e("aabb", "YOUR_TT_APP_ID   mmmmmmm");
        if (getIntent() != null) {
            showIcon = getIntent().getBooleanExtra("isIcon", true);
            // A missing extra counts as "isIcon", because getBooleanExtra falls back to true.
            Map<String, String> map = new HashMap<String, String>();
            if (showIcon) {
                map.put("splash", "isIcon");
            } else {
                map.put("splash", "noIcon");
            }
            EventReporter.INSTANCE.trackEventWithMap(this, "flash_show_in_app", map);
            EventReporter.INSTANCE.trackEvent(this, "splash_activity_create");
        }
        // The stored flag reads false until onAgree sets it true, so the dialog appears on every
        // launch until the user agrees; after that the splash starts without it.
        if (!FirstLaunchPrefs.isFirstLaunch(this)) {
            // Disclosure text covering the device data the bundled SDKs collect, and why the app
            // uses camera, storage, network, WiFi-state and app-list access.
            String text = "1.友盟+SDK、穿山甲SDK、优量汇SDK将收集您的设备信息（电话权限/Mac地址/MEI/android ID/IDFA/OPENUDID/GUID/SIM卡IMSI/地理位置信息），友盟+SDK：用于进行统计分析服务，并通过安装列表以及地理位置校准报表数据准确性，提供基础反作弊能力。穿山甲SDK、优量汇SDK：用于提升广告匹配度。\n" +
                    "2.相机权限：本应用需要相机权限才能正常使用，请开启相机权限。\n" +
                    "3.存储权限：扫描二维码时需要从相册选择图片，该功能需要存储权限。\n" +
                    "4.网络访问权限：用于获取当前网络状态。\n" +
                    "5.获取WiFi状态：用于获取WiFi状态判断网络质量。\n" +
                    "6.应用程序列表信息：穿山甲SDK和优汇量SDK需要该权限提升广告匹配精准率。\n";
            PrivacyDialog privacyDialog = new PrivacyDialog(this, text);
            privacyDialog.setCallback(new PrivacyDialog.PrivacyDialogCallback() {
                @Override
                public void onDisagree() {
                    // Declining only records the choice and reports it; the splash is not started
                    // from here.
                    AppPrefs.setBarrageFirst(SplashActivity.this, false);
                    EventReporter.INSTANCE.submitPolicyGrant(SplashActivity.this, false);
                }

                @Override
                public void onAgree() {
                    // SDKs start only after consent. The flag is then stored so the next launch
                    // skips the dialog, and the permission request leads on to the splash.
                    SdkInitializer.init(SplashActivity.this);
                    FirstLaunchPrefs.setFirstLaunch(SplashActivity.this, true);
                    EventReporter.INSTANCE.submitPolicyGrant(SplashActivity.this, true);
                    requestPermissions();
                }
            });
            privacyDialog.show();
        } else {
            showSplash();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // The back key is swallowed while the splash is shown.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key the expression short-circuits, so super.onKeyDown is not called and
        // false is returned; other keys get the default handling.
        return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag means an ad callback arriving during the pause only arms it, so the
        // scanner is not started while the activity is in the background.
        readyToProceed = false;
        EventReporter.INSTANCE.trackPause(this);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets PermissionHelper turn the raw result into the onPermissionsGranted and
        // onPermissionsDenied callbacks below.
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A callback that fired while paused left the flag true, so navigation happens now;
        // otherwise the flag is set so the next callback navigates at once.
        if (readyToProceed) {
            proceed();
        }
        readyToProceed = true;
        EventReporter.INSTANCE.trackResume(this);
    }
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        showSplash();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {


        // A denial does not block the app: the splash starts just as it does on a grant.
        showSplash();
    }

}
