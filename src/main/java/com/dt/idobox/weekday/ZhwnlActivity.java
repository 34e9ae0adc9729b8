/*
 * Opens the calendar app when its package is installed. Otherwise it installs an
 * already-downloaded APK from the download directory, and in both cases finishes at once. If
 * neither applies, or the install throws, it shows a dialog whose download button queues the APK
 * with the shared DownloadManager. Each path reports its own analytics event, and page start and
 * end are tracked in onResume and onPause.
 */
package com.dt.idobox.weekday;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zenvivel.umlibrary.EventReporter;
import com.dt.idobox.R;
import com.dt.idobox.download.DownloadManager;
import com.dt.idobox.download.DownloadService;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.IUtils;
import com.dt.idobox.utils.PackageUtils;
import com.lidroid.xutils.exception.DbException;

import java.io.File;

public class ZhwnlActivity extends Activity {
	
	public static final String pkg = "cn.etouch.ecalendar";
	public static final String versionCode = "649";
	private static final String url = "http://downloads.example:16030/a9452b91014b4a90b4e7000b80178911";

	private DownloadManager downloadManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IWDNotification.showWeekDayNoti(this);

		//如果已经安装直接运行
		final String path = Constants.DOWNDIR + IUtils.getMD5APKName(pkg, versionCode);
		if (PackageUtils.isAppInstalled(this, pkg)) {
			PackageUtils.startupApp(this, pkg);
			EventReporter.INSTANCE.trackEvent(this,"zhwnl_run_click");
			finish();
			return;
		}

		//如果已下载直接安装
		if (new File(path).exists()) {
			try {
				PackageUtils.installApp(this, path);
				EventReporter.INSTANCE.trackEvent(this,"zhwnl_install_click");
				finish();
				return;
			} catch (Exception ignored){}
		}

		setContentView(R.layout.ido_zhwnl_dialog_layout);

		EventReporter.INSTANCE.trackEvent(this,"zhwnl_activity_count");

		downloadManager = DownloadService.getDownloadManager(this);

		// Setting even a null listener makes the view clickable, so taps on the content are
		// consumed and don't reach dialog_layout, which closes the activity.
		findViewById(R.id.info_bg_layout).setOnClickListener(null);
		findViewById(R.id.dialog_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Toast.makeText(ZhwnlActivity.this,R.string.ido_loading,Toast.LENGTH_LONG).show();
					
					downloadManager.addNewDownload(url,
							"中华万年历",
							path,
							pkg,
							"",
							true,
							null,
							null);
					EventReporter.INSTANCE.trackEvent(ZhwnlActivity.this,"zhwnl_download_click");
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	protected void onPause() {
		EventReporter.INSTANCE.trackPageEnd(this,ZhwnlActivity.class.getName());
		super.onPause();
	}
	@Override
	protected void onResume() {
		EventReporter.INSTANCE.trackPageResume(this,ZhwnlActivity.class.getName());
		super.onResume();
	}

}
