/*
 * Turns the text received under the extra qrcode_generrate into a QR bitmap and lets the user save
 * it to external storage or share it. onCreate binds the views, starts encoding and wires the
 * buttons; the bitmap lands in qrBitmap once encoding finishes, and save and share do nothing
 * until then. Both actions first check read and write storage permission, and if it is missing
 * they request it with code 11 for save or 22 for share, which onPermissionsGranted maps back to
 * the action. Files go to a qrcode folder at the external storage root, named by the current time
 * in milliseconds.
 */
package com.ralrotro.qrcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.zenvivel.umlibrary.EventReporter;
import com.dt.h5toolbox.R;
import com.tools.permissions.library.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class QRPictureActivity extends AppCompatActivity implements PermissionHelper.PermissionCallbacks {
    private ImageView qrImageView;
    private LinearLayout saveLayout;
    private LinearLayout shareLayout;
    private ImageView backButton;
    /**
     * Null until the background encode succeeds; save and share both check it.
     */
    Bitmap qrBitmap;
    TextView backText;
    /**
     * Both permissions are checked together before saving or sharing.
     */
    private String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    @Override
    public Resources getResources() {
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
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Reapplies that reset when the font size changes while the image is shown.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_image);

        Intent intent = getIntent();
        String extra = intent.getStringExtra("qrcode_generrate");
        qrImageView = findViewById(R.id.iv_qr);
        saveLayout = findViewById(R.id.linear_save);
        shareLayout = findViewById(R.id.linear_share);
        backButton = findViewById(R.id.back);
        backText = findViewById(R.id.tv_back_text);
        // Encoding runs in the background, so qrBitmap may still be null when the buttons below
        // are first tapped.
        generateQrCode(extra);

        // The text back link and the back icon both just finish this screen.
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               QRPictureActivity.this.finish();
            }
        });
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionHelper.getInstance().hasPermissions(QRPictureActivity.this, permissions)) {
                    saveImage();
                } else {
                    // Request code 11 marks a save request and 22 a share request;
                    // onPermissionsGranted uses these numbers to resume the right action.
                    PermissionHelper.getInstance().requestPermissions(QRPictureActivity.this, "图片保存功能需要存储权限", 11, permissions);
                }
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionHelper.getInstance().hasPermissions(QRPictureActivity.this, permissions)) {
                    shareImage();
                } else {
                    PermissionHelper.getInstance().requestPermissions(QRPictureActivity.this, "分享功能需要存储权限", 22, permissions);
                }
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 将结果转发给 PermissionHelper 进行处理
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void generateQrCode(final String extra) {
        // Encode the QR bitmap off the main thread
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Encodes at a side of 150 dp converted to pixels for this screen's density, so
                // the bitmap's pixel size varies by device.
                return QRCodeEncoder.syncEncodeQRCode(extra, BGAQRCodeUtil.dp2px(QRPictureActivity.this, 150));
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap means encoding failed; qrBitmap then stays null and a toast
                // reports it.
                if (bitmap != null) {
                    qrImageView.setImageBitmap(bitmap);
                    qrBitmap = bitmap;
                } else {
                    Toast.makeText(QRPictureActivity.this, "生成中文二维码失败",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private void shareImage() {
        // The share event is tracked even when no bitmap exists and nothing is shared.
        EventReporter.INSTANCE.trackEvent(this, "share_click");
        if (qrBitmap == null) {
            return;
        }
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "qrcode";
        File appDir = new File(path);
        if (!appDir.exists()) {
            // mkdir creates only the qrcode folder itself; if it cannot be made, opening the file
            // throws and the catch below shows the failure toast.
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            qrBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();
            Uri uri = Uri.fromFile(file);
            // The share intent carries a content URI from the FileProvider with authority
            // packageName plus .fileprovider, while the plain file URI is used only for the media
            // scan broadcast.
            Uri uriForFile = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("image/jpeg");

            intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
            startActivity(Intent.createChooser(intent, "分享"));
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    private void saveImage() {


        // The toast and the save event only happen when a bitmap exists; the toast tells whether
        // the file was written.
        if (qrBitmap != null) {
            if (saveBitmapToFile(this, qrBitmap)) {
                Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show();
            }
            EventReporter.INSTANCE.trackEvent(this, "save_click");
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 60 into the qrcode folder and returns what compress
     * reported, or false if opening or writing the file throws.
     */
    public boolean saveBitmapToFile(Context context, Bitmap bitmap) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "qrcode";
        File appDir = new File(path);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();
            Uri uri = Uri.fromFile(file);
            //通知相册更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

            if (isSuccess) {
                return true;
            } else {
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Matches the request codes set in the click handlers: 11 resumes saving, 22 resumes
        // sharing; other codes are ignored.
        if (requestCode == 11) {
            saveImage();
        } else if (requestCode == 22) {
            shareImage();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }
}
