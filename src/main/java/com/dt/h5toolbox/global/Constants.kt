/*
 * A getter rebuilds the path from the external storage root on every read.
 */
package com.dt.h5toolbox.global

import android.os.Environment
import java.io.File

object Constants {
    /** Where the box's APK downloads are kept; ends with a separator. */
    val DOWNDIR: String
        get() = Environment.getExternalStorageDirectory().toString() + File.separator + "IBOX/download/"
}
