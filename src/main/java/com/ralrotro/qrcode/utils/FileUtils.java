/*
 * Chooses and creates a "qrcode" folder for saved files, placing it on external storage when that
 * is mounted and in the app cache otherwise. The choice rests only on getSdCardCountSize returning
 * -1, and the chosen path is kept in the shared static saveDir.
 */
package com.ralrotro.qrcode.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

/**
 * sd卡工具类
 *
 */
public class FileUtils {
    public static String saveDir;

    /**
     * 初始化保存路径
     */
    public static String initSDCardDir(Context mContext) {
        if (getSdCardCountSize() == -1) {// 无可用SD卡
            saveDir = mContext.getCacheDir() + File.separator + "qrcode" + File.separator;
        } else {
            saveDir = Environment.getExternalStorageDirectory() + File.separator
                    + "qrcode" + File.separator;
        }
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return saveDir;
    }

    /**
     * 获取SD卡总容量
     *
     * @return 容量KB，未挂载时为-1
     */
    public static long getSdCardCountSize() {
        // -1 means no card is mounted; a mounted card always gives a value of 0 or more, so
        // initSDCardDir then picks the external path.
        long count = -1; // 单位KB
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = Environment.getExternalStorageDirectory();
            StatFs fs = new StatFs(dir.getPath());
            // The cast to long comes before the multiply, so 4096-byte blocks times 1,000,000
            // blocks give 4,096,000,000 bytes, which is 4,000,000 KB after the division.
            long countSize = (long) fs.getBlockSize() * fs.getBlockCount();
            count = countSize / 1024;
            Log.d("", "block大小:" + fs.getBlockSize() + ",block数目:"
                    + fs.getBlockCount() + ",总大小:" + count + "KB");

        }
        return count;
    }

}
