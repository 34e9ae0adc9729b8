/*
 * The path is fixed once, when the class loads, from the storage root at that time.
 */
package com.dt.idobox.global;

import android.os.Environment;

import java.io.File;

public class Constants {
	/** Where the box keeps the APKs it downloads. */
	public static final String DOWNDIR = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "IBOX/download/";
}
