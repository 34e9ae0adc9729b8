/*
 * Package name and version are concatenated with no separator before hashing.
 */
package com.dt.idobox.global;

import com.zenvivel.hash.Md5Hasher;

public class IUtils {
	/** File name of a downloaded APK: the MD5 of package name and version, plus ".apk". */
	public static String getMD5APKName(String packageName, String version) {
		return Md5Hasher.hash(packageName + version) + ".apk";
	}
}
