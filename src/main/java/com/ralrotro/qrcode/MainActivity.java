/*
 * Runs the main scanning screen: it opens the back camera and shows its preview under an overlay
 * with a moving scan line. It also builds a preview callback, an autofocus callback and a scan
 * runnable around this activity, so they share its camera, scanner and state fields. onResume
 * acquires a wake lock, reads the sound and vibration preferences and starts the camera, and
 * onPause reverses this, so the camera is held only while the screen is in front. A gallery image
 * picked from the menu is downsampled and scanned with the ZBar scanner. Any decoded barcode goes
 * to showResult, which flags a new result and opens the result screen.
 */
package com.ralrotro.qrcode;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class MainActivity extends AppCompatActivity {

    private final String tag = getClass().getSimpleName();
    private Context context = this;
    private ScanHelper scanHelper;
    /**
     * Package-private flags shared across the activity; the scan runnable and the preview and
     * autofocus callbacks below are each built with a reference to this activity.
     */
    boolean resultFound = false;
    boolean previewing = true;
    boolean flashOn = false;
    boolean cameraPaused = false;
    private Camera.Parameters cameraParameters;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    Handler handler;
    Camera camera;
    ImageScanner scanner;
    private CameraPreview cameraPreview;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private Camera.Size previewSize;
    boolean soundOn;
    boolean vibrateOn;
    int previewHeight;
    int previewWidth;
    ImageView scanLineImage;
    private int screenWidth;
    private int screenHeight;
    Runnable scanRunnable = new ScanRunnable(this);
    Camera.PreviewCallback previewCallback = new ScanPreviewCallback(this);
    Camera.AutoFocusCallback autoFocusCallback = new ScanAutoFocusCallback(this);

    //ui elements
    private ImageView frameImage;
    private ImageView lightImage;
    private RelativeLayout overlayLayout;
    private FloatingActionButton flashButton;

    static {
        // Loaded once when the class is initialised, before onCreate creates the ImageScanner.
        System.loadLibrary("iconv");
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_main);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Acquired in onResume and released in onPause, which keeps the screen from sleeping while
        // scanning is on.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Keep Scan");
        MobclickAgent.updateOnlineConfig(this);
        AnalyticsConfig.enableEncrypt(true);

        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);

        frameImage = findViewById(R.id.image_frame);
        lightImage = findViewById(R.id.image_light);
        overlayLayout = findViewById(R.id.overlay);
        scanLineImage = findViewById(R.id.image_scan_line);
        flashButton = findViewById(R.id.fabFlashlight);

        // Locks the screen in portrait; startCamera relies on this when it treats the longer
        // preview side as the height.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        scanner = new ImageScanner();
        scanHelper = new ScanHelper( this );
        // Screen size in pixels, used in startCamera to look for a preview size that exactly
        // matches the screen.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        flashButton.setOnClickListener(new FlashClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        getMenuInflater().inflate( R.menu.menu_main, menu );
        return true;

    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        int id = item.getItemId();

        // Each handled item returns true at the end; unknown ids are passed to the superclass.
        if ( id == R.id.action_history ) {
            Intent intent = new Intent( this, HistoryActivity.class );
            this.startActivity( intent );
        } else if ( id == R.id.action_settings ) {
            Intent intent = new Intent( this, SettingsActivity.class );
            this.startActivity( intent );
        } else if ( id == R.id.action_about ) {
            Intent intent = new Intent( this, AboutActivity.class );
            this.startActivity( intent );
        } else if (id == R.id.action_pick) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

            try {
                // Request code 1 is the value onActivityResult checks to recognise the picked
                // image.
                this.startActivityForResult( intent, 1 );
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, getString(R.string.no_image_app), Toast.LENGTH_LONG).show();
            }
        } else
            return super.onOptionsItemSelected( item );

        return true;

    }

    @Override
    public void onPause() {

        super.onPause();
        // Each release matches the acquire in onResume, so the screen may sleep again once the
        // camera is let go.
        wakeLock.release();
        releaseCamera();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
        MobclickAgent.onResume(this);
        // Writes the defaults from the preferences XML only the first time, so the reads below
        // find the stored or default values.
        PreferenceManager.setDefaultValues( this, R.xml.preferences, false );
        preferences = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
        vibrateOn = preferences.getBoolean( "notification_vibrate", false );
        soundOn = preferences.getBoolean( "notification_sound", false );

        // hasCamera already opens the camera and leaves it in the field, so startCamera reuses
        // that instance instead of opening a second one.
        if ( hasCamera() ) {
            cameraPaused = false;
            startCamera();
        } else
            showCameraError();

        //hide flash if there is none
        if(!hasTorch()){
            // hasTorch reads the parameters stored by startCamera. When no camera was ever started
            // they are unset, the check fails, and the flash button is hidden and disabled.
            flashButton.setVisibility(View.GONE);
            flashButton.setEnabled(false);
        }
    }

    // returns null if the camera cannot be opened
    public static Camera openCamera(){
        // Camera.open throws when no camera is present or free; the exception is swallowed so
        // callers see null.
        Camera camera = null;

        try {
            camera = Camera.open();
        } catch (Exception e){}

        return camera;
    }

    private void releaseCamera() {

        if ( camera != null ) {
            previewing = false;
            // The preview callback is cleared before release so no frame reaches the scanner from
            // a released camera. Removing the preview view lets the next startCamera add a fresh
            // one without stacking views.
            camera.setPreviewCallback( null );
            camera.release();
            camera = null;
            ( ( FrameLayout ) findViewById( R.id.camera_preview ) ).removeView(cameraPreview);
            Log.d( tag, "camera released" );
        }

    }

    private void startCamera(){
        FrameLayout preview = findViewById( R.id.camera_preview );

        // Density 5 makes ZBar scan every fifth pixel row and column, which is faster on live
        // frames. A picked image lowers the density to 1, so it is restored here on each start.
        scanner.setConfig( 0, Config.X_DENSITY, 5 );
        scanner.setConfig( 0, Config.Y_DENSITY, 5 );

        handler = new Handler();

        if(camera == null)
            camera = openCamera();

        cameraPreview = new CameraPreview ( this, camera, previewCallback, autoFocusCallback );
        cameraParameters = camera.getParameters();
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();

        // The supported list may run in either order, so the default is whichever end has the
        // larger height.
        if(sizes.get(0).height < sizes.get(sizes.size()-1).height){
            previewSize = sizes.get(sizes.size()-1);
        } else {
            previewSize = sizes.get(0);
        }

        // Each size is turned to portrait form before comparison; one that equals the screen
        // replaces the default, and the last match wins. For example, on a 1080x1920 screen the
        // camera size 1920x1080 becomes 1080x1920 and is chosen.
        for(int i=0;i<sizes.size();i++){
            int currentHeight = sizes.get(i).height;
            int currentWidth = sizes.get(i).width;
            if(currentWidth > currentHeight){
                int temp = currentHeight;
                currentHeight = currentWidth;
                currentWidth = temp;
            }
            Log.d(String.valueOf(i), String.valueOf(currentWidth+"*"+currentHeight));
            if (currentWidth == screenWidth && currentHeight == screenHeight){
                previewSize = sizes.get(i);
            }
        }

        cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        camera.setParameters( cameraParameters );

        // Read back from the camera rather than from previewSize, then swapped so the height is
        // the longer side, matching the portrait screen.
        previewHeight =  camera.getParameters().getPreviewSize().height;
        previewWidth = camera.getParameters().getPreviewSize().width;

        if(previewHeight < previewWidth){
            int temp = previewHeight;
            previewHeight = previewWidth;
            previewWidth = temp;
        }

        // When the preview height differs from the screen height, the preview frame is sized to
        // the preview in pixels. For example, a 720x1280 preview on a 1080x1920 screen gives a
        // 720x1280 frame.
        if(screenHeight != previewHeight){
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(previewWidth, previewHeight);
            preview.setLayoutParams(params);
        }

        preview.addView( cameraPreview );
        startScanLineAnimation();
        previewing = true;

        Log.d("HEIGHT P", String.valueOf(previewHeight));
        Log.d("WIDTH P", String.valueOf(previewWidth));
        Log.d("HEIGHT SCREEN", String.valueOf(screenHeight));
        Log.d("WIDTH SCREEN", String.valueOf(screenWidth));

        Log.d( tag, "camera started" );

    }

    private void startScanLineAnimation(){
        // Moves the line from the top of its parent to 99% of the parent's height, restarting
        // every 2000 ms with no end.
        TranslateAnimation moveLine = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,0.99f);
        moveLine.setDuration(2000);
        moveLine.setRepeatCount(TranslateAnimation.INFINITE);
        moveLine.setRepeatMode(Animation.RESTART);
        scanLineImage.setVisibility(View.VISIBLE);
        scanLineImage.startAnimation(moveLine);
    }

    final void showResult ( String barcodeData, int barcodeType ) {
        // Sets a flag in the private scan preferences to mark that a new result exists, before the
        // result screen is opened.
        preferences = getSharedPreferences( "scan", Context.MODE_PRIVATE );
        preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean( "new_result_flag", true );
        preferencesEditor.apply();

        Intent resultIntent = new Intent( this, ResultActivity.class );
        Result result = new Result( this, barcodeData, barcodeType );
        Bundle bundle = new Bundle();

        // The result travels as a Parcelable under this key, so the receiving screen must read the
        // same key.
        bundle.putParcelable( "qrcodekey", result );
        resultIntent.putExtras( bundle );
        this.startActivity( resultIntent );

    }

    // scans a barcode in the image picked from the gallery
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent ) {

        // Only the gallery request is handled, and only when it succeeds; a cancelled pick returns
        // another result code and is ignored.
        if ( resultCode == RESULT_OK && requestCode == 1 ) {

            Uri imageUri = intent.getData();
            Log.d( tag, imageUri.toString() );
            // A still image gets full density, with every row and column scanned, because there is
            // no next frame to retry with.
            scanner.setConfig( 0, Config.X_DENSITY, 1 );
            scanner.setConfig( 0, Config.Y_DENSITY, 1 );

            try {
                Bitmap bitmap = decodeSampledBitmap( imageUri );
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pix = new int[width * height];

                // Pixels are copied as ARGB ints under the RGB4 format and then converted to Y800
                // grayscale, which is the format the scanner reads.
                Image barcode = new Image( bitmap.getWidth(), bitmap.getHeight(), "RGB4" );

                bitmap.getPixels( pix, 0, width, 0, 0, width, height );

                barcode.setData( pix );
                barcode = barcode.convert( "Y800" );

                int resultScan = scanner.scanImage( barcode );

                // A nonzero return means at least one symbol was decoded. Only the first symbol is
                // used, after the picked image is saved.
                if ( resultScan != 0 ) {
                    SymbolSet syms = scanner.getResults();
                    for ( Symbol sym : syms ) {

                        resultFound = true;
                        saveBitmap( bitmap );
                        showResult( sym.getData(), sym.getType() );
                        break;

                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_multiplescan_result), Toast.LENGTH_LONG ).show();
                }
            } catch ( Exception e ) {
                // Any failure while decoding or scanning, such as an unreadable image, ends in the
                // same toast as an empty scan.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.no_multiplescan_result), Toast.LENGTH_LONG ).show();
            }
        }
    }

    //helper methods
    private Bitmap decodeSampledBitmap( Uri imageUri ) throws IOException {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The stream is opened twice, once for each decode, because the first decode consumes it;
        // try-with-resources closes each stream.
        try ( InputStream boundsStream = getContentResolver().openInputStream( imageUri ) ) {
            BitmapFactory.decodeStream( boundsStream, null, options );
        }
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        // Sample size 1 keeps full resolution, which is what happens whenever both sides are at
        // most 800 pixels.
        int inSampleSize = 1;
        int reqHeight = 800;
        int reqWidth = 800;

        // For example, a 3000x4000 photo gives halves 1500 and 2000. The sample size doubles 1 → 2
        // and stops when 1500/2 = 750 < 800, so the decoded image is 1500x2000, large enough for
        // the scanner to read a code that fills only part of the photo.
        if ( imageHeight > reqHeight || imageWidth > reqWidth ) {
            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
            while ( (halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth ) {
                inSampleSize *= 2;
                imageHeight /= 2;
                imageWidth /= 2;
            }
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // BitmapFactory keeps one of every inSampleSize pixels on each axis, so a size of 2 gives
        // a quarter of the pixels.
        options.inSampleSize = inSampleSize;
        try ( InputStream decodeStream = getContentResolver().openInputStream( imageUri ) ) {
            return BitmapFactory.decodeStream( decodeStream, null, options );
        }

    }

    private void saveBitmap( Bitmap bitmap ) {

        try {
            // Each saved image overwrites the same app-private result.png. Errors are only logged,
            // so a failed save does not stop showResult.
            FileOutputStream fileOutputStream = context.openFileOutput( "result.png", Context.MODE_PRIVATE );
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, fileOutputStream );
            fileOutputStream.close();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Switching off always applies. Switching on needs torch support in the stored parameters;
     * without it the method only logs and leaves the state as it was. The button icon is set to
     * show the opposite action.
     */
    void setFlash( boolean flashEnabled ) {

        if ( !flashEnabled ) {
            cameraParameters.setFlashMode( Camera.Parameters.FLASH_MODE_OFF );
            camera.setParameters( cameraParameters );
            flashOn = false;
            flashButton.setImageResource(R.drawable.flash_on_light);
        } else {

            if ( ( cameraParameters.getSupportedFlashModes() != null ) && cameraParameters.getSupportedFlashModes().contains( Camera.Parameters.FLASH_MODE_TORCH ) ) {
                cameraParameters.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH );
                try {
                    camera.setParameters( cameraParameters );
                } catch (Exception e){
                    e.printStackTrace();
                    if(previewSize == null){
                        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
                        Log.d(tag, sizes.toString());
                        previewSize = cameraParameters.getSupportedPreviewSizes().get(0);
                    }
                }
                flashOn = true;
                flashButton.setImageResource(R.drawable.flash_off_light);
            } else {
                Log.d( tag, "no flash" );
            }

        }

    }

    private void showCameraError(){

        // Both the OK button and cancelling the dialog finish the activity, since the screen has
        // nothing to show without a camera.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
        dialogBuilder.setMessage( R.string.action_camera_error ).setTitle( R.string.action_camera_error_title );
        dialogBuilder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {
                finish();
            }
        } );

        dialogBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dialog ) {
                finish();
            }
        } );

        dialogBuilder.show();

    }

    private boolean hasCamera(){

        try {
            // A null from openCamera makes the next call throw, which is caught and reported as no
            // camera.
            camera = openCamera();
            camera.getParameters().getPreviewSize();
        } catch ( Exception e ) {
            return false;
        }

        return Camera.getNumberOfCameras() >= 1;

    }

    /**
     * The NullPointerException catch covers cameraParameters still being unset when startCamera
     * never ran, and reports no torch.
     */
    private boolean hasTorch(){

        try{
            return ( ( cameraParameters.getSupportedFlashModes() != null ) && cameraParameters.getSupportedFlashModes().contains( Camera.Parameters.FLASH_MODE_TORCH ) );
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        return false;

    }
}
