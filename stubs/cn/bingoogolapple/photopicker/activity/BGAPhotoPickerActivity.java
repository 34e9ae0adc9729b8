// Stand-in for the photo picker library's picker screen (not served here). It hands the choice on
// to the system's image picker (ACTION_GET_CONTENT, image/*), copies a content:// choice into the
// cache folder and returns the chosen picture's file path. Members the app calls:
//   new IntentBuilder(ctx)           the intent builder
//   cameraFileDir(File)              folder for camera shots (null: no camera entry; unused here)
//   maxChooseCount(int)              most pictures to choose (one is chosen here)
//   selectedPhotos(ArrayList)        pictures already chosen
//   pauseOnScroll(boolean)           pause image loading while scrolling (unused here)
//   build()                          the Intent
//   static getSelectedPhotos(Intent) the chosen file paths from the result Intent
package cn.bingoogolapple.photopicker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BGAPhotoPickerActivity extends Activity {
    private static final String EXTRA_MAX = "max_choose_count";
    private static final String EXTRA_SELECTED = "selected_photos";
    private static final int REQUEST_PICK = 1;

    public static class IntentBuilder {
        private final Intent mIntent;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, BGAPhotoPickerActivity.class);
        }

        public IntentBuilder cameraFileDir(File cameraDir) {
            return this;
        }

        /**
         * The library's picker caps the choice at this count; here the count is stored but never
         * read, and at most one picture is returned.
         */
        public IntentBuilder maxChooseCount(int maxCount) {
            mIntent.putExtra(EXTRA_MAX, maxCount);
            return this;
        }

        /**
         * The library's picker shows these as already chosen and returns them with the new ones;
         * this one never reads the list, and its result holds only the single new pick.
         */
        public IntentBuilder selectedPhotos(ArrayList<String> selected) {
            mIntent.putStringArrayListExtra(EXTRA_SELECTED, selected);
            return this;
        }

        public IntentBuilder pauseOnScroll(boolean pauseOnScroll) {
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }

    public static ArrayList<String> getSelectedPhotos(Intent data) {
        return data.getStringArrayListExtra(EXTRA_SELECTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, null), REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path = resultCode == RESULT_OK && data != null && data.getData() != null ? toPath(data.getData()) : null;
        if (path == null) {
            setResult(RESULT_CANCELED);
        } else {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_SELECTED, paths));
        }
        finish();
    }

    private String toPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File copy = new File(getCacheDir(), "picked_photo");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return copy.getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
