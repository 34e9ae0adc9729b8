/*
 * Holds the process-wide crash configuration and version details in static fields, set by
 * initialize from the caller's objects after normalization and device-level overrides. Getters
 * read those fields, and the directory and build-id helpers compute their value once and cache it.
 * The push methods forward the same values to the native layer through JNIBridge under numeric
 * keys. The Bundle helpers build fresh config or version objects from the current state plus
 * Bundle entries. Most members dereference config or versionInfo directly, so initialize must run
 * first.
 */
package com.uc.crashsdk;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.uc.crashsdk.export.CrashConfig;
import com.uc.crashsdk.export.CrashVersionInfo;
import com.uc.crashsdk.util.CrashLogger;
import com.uc.crashsdk.util.CrashUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CrashConfigManager {

    /**
     * Crash sdk configuration.
     */
    private static CrashConfig config = null;

    /**
     * Crash version information.
     */
    private static CrashVersionInfo versionInfo = null;

    /**
     * Recorded when the configuration passed to initialize disables mZipLog.
     */
    public static RuntimeException initError = null;

    /**
     * Recorded when the configuration passed to initialize enables mEncryptLog.
     */
    public static RuntimeException encryptError = null;

    /**
     * Cached build identity from DEX CRC.
     */
    private static String buildId = null;

    /**
     * Cached log directory path.
     */
    private static String logDirPath = null;

    /**
     * Cached tag files directory path.
     */
    private static String tagDirPath = null;

    /**
     * Cached root directory path.
     */
    private static String rootDirPath = null;

    public static void initialize(CrashConfig _config, CrashVersionInfo versionInstance) {
        CrashConfig crashConfig = new CrashConfig(_config);
        // config is assigned before normalization, and applyDeviceLevelDefaults then mutates this
        // same object, so the stored config carries the overrides.
        config = crashConfig;
        // Normalize the copy and apply level-based overrides.
        applyDeviceLevelDefaults(crashConfig);

        // The check reads the normalized object and the message reports the caller's value;
        // normalization does not touch mZipLog or mEncryptLog, so both show the same flag.
        if (!crashConfig.mZipLog) {
            initError = new RuntimeException("initialize set mZipLog to false, info.mZipLog: " + _config.mZipLog);
        }
        if (crashConfig.mEncryptLog) {
            encryptError = new RuntimeException("initialize set mEncryptLog to true, info.mEncryptLog: " + _config.mEncryptLog);
        }

        versionInfo = new CrashVersionInfo(versionInstance);

        // Storage setup is skipped while a crash is being handled, and any failure is only logged,
        // so initialize still returns with config and versionInfo set.
        if (!ProcessState.isHandlingCrash()) {
            try {
                initLogStorage();
            } catch (Throwable throwable) {
                CrashUtils.logException(throwable);
            }
        }
    }
    /**
     * Normalize the configuration and apply the overrides for the level reported by the environment.
     */
    private static void applyDeviceLevelDefaults(CrashConfig crashConfig) {
        // A null extension becomes empty, so the equals check below and the push in
        // pushNativeSettings always get a string.
        if (crashConfig.mZippedLogExtension == null) {
            crashConfig.mZippedLogExtension = "";
        }

        // Only the exact string ".tmp" is refused; ".TMP" or "tmp" pass this equals check.
        if (crashConfig.mZippedLogExtension.equals(".tmp")) {
            throw new IllegalArgumentException("mZippedLogExtension can not be '.tmp'!");
        }
        // Enabling Breakpad forces native crash handling off, whatever the caller set.
        if (crashConfig.mBreakpadEnabled) {
            crashConfig.mNativeCrashEnabled = false;
        }
        if (crashConfig.mSuppressExtraLog) {
            crashConfig.mExtraLogEnabled = false;
        }


        // Levels are cumulative. Level 2 gets the level-1 limits (for example mMaxFileSize of
        // 268435456 bytes) plus wifi-only upload and native logging, but not the ANR flags, which
        // need level 3 or more. Levels below 1 leave the caller's values untouched.
        long deviceLevel = CrashEnv.getDeviceLevel();
        if (deviceLevel >= 1) {
            crashConfig.mMinDiskSpace = 200;
            crashConfig.mMaxDumpSize = 100;
            crashConfig.mMaxFileSize = 256 * 1024 * 1024;
            crashConfig.mMaxDiskCacheCount = 2000;
            crashConfig.mNativeCrashLimit = 2000;
            crashConfig.mJavaCrashLimit = 100;
            crashConfig.mExtraLogLimit = 100;
            crashConfig.mSampleRate = 2;
            if (deviceLevel >= 2) {
                crashConfig.mUploadOnWifiOnly = true;
                crashConfig.mNativeLogEnabled = true;
                if (deviceLevel >= 3) {
                    crashConfig.mAnrDumpEnabled = true;
                    crashConfig.mJavaCrashEnabled = true;
                    crashConfig.mAnrEnabled = true;
                }
            }
        }
    }

    /**
     * Like most getters here, this dereferences config without a null check, so calling it before
     * initialize throws NullPointerException. Only isJavaCrashEnabled and isAnrEnabled treat a
     * missing config as true.
     */
    static int getJavaCrashLimit() {
        return config.mJavaCrashLimit;
    }

    static int getNativeCrashLimit() {
        return config.mNativeCrashLimit;
    }

    static int getAnrLimit() {
        return config.mAnrLimit;
    }

    static int getTombstoneLimit() {
        return config.mTombstoneLimit;
    }

    static int getSignalLimit() {
        return config.mSignalLimit;
    }

    static int getLogFileLimit() {
        return config.mLogFileLimit;
    }

    static boolean isDumpEnabled() {
        return config.mDumpEnabled;
    }

    static int getPendingLimit() {
        return config.mPendingLimit;
    }

    static boolean isUploadEnabled() {
        return config.mUploadEnabled;
    }

    static int getSampleRate() {
        return config.mSampleRate;
    }

    public static boolean isNativeEnabled() {
        return config.mNativeEnabled;
    }

    static boolean isJavaCrashEnabled() {
        return config == null || config.mJavaCrashEnabled;
    }

    public static boolean isAnrEnabled() {
        return config == null || config.mAnrEnabled;
    }

    public static boolean isCrashBrowserEnabled() {
        return config.mCrashBrowserEnabled;
    }

    public static boolean isRestartEnabled() {
        return config.mRestartEnabled;
    }

    public static String getBuildType() {
        // An empty sub-version reports "release". Otherwise the value is returned unchanged,
        // without the underscore replacement used for the version and build id.
        if (CrashUtils.isEmpty(versionInfo.mSubVersion)) {
            return "release";
        }
        return versionInfo.mSubVersion;
    }

    public static String getVersionName() {
        // Falls back to AppInfo's default version, returned as is. A caller-supplied version has
        // its underscores turned into hyphens, e.g. 1_2_3 becomes 1-2-3.
        if (CrashUtils.isEmpty(versionInfo.mVersion)) {
            return AppInfo.getDefaultVersion();
        }
        return stripUnderscores(versionInfo.mVersion);
    }

    public static String getBuildIdentifier() {
        // Without a caller-supplied build id, the CRC of classes.dex is used; readDexBuildId reads
        // it once and caches it.
        if (CrashUtils.isEmpty(versionInfo.mBuildId)) {
            return readDexBuildId();
        }
        return stripUnderscores(versionInfo.mBuildId);
    }

    public static String getLogDirectory() {
        // Built once from the data directory and mTagFilesFolderName, then cached; a later
        // initialize does not reset logDirPath, so the first value stays.
        if (logDirPath == null) {
            logDirPath = CrashUtils.getDataDirectory() + File.separatorChar + config.mTagFilesFolderName + File.separatorChar;
        }
        return logDirPath;
    }

    /**
     * 返回崩溃日志的根目录：设置了路径时使用该路径，否则使用外部存储下的崩溃日志目录。
     */
    static String getRootDirectory() {
        // Cached after the first call, so a root path set by a later initialize has no effect.
        if (rootDirPath == null) {
            if (!CrashUtils.isEmpty(config.mRootDirectoryPath)) {
                // Trimming and adding a trailing separator turn " /data/crash " into
                // "/data/crash/", so callers can append file names directly.
                String trimmedPath = config.mRootDirectoryPath.trim();
                if (!trimmedPath.endsWith(File.separator)) {
                    trimmedPath = trimmedPath + File.separator;
                }
                rootDirPath = trimmedPath;
            } else {
                String storageRoot = null;
                // Environment is not queried while a crash is being handled. In that case, or if
                // the query throws, "/sdcard" is used.
                if (!ProcessState.isHandlingCrash()) {
                    try {
                        storageRoot = Environment.getExternalStorageDirectory().getPath();
                    } catch (Throwable throwable) {
                        CrashUtils.logException(throwable);
                    }
                }
                if (storageRoot == null) {
                    storageRoot = "/sdcard";
                }
                // For example, a storage root of /storage/emulated/0 and a folder named logs give
                // /storage/emulated/0/logs/.
                rootDirPath = storageRoot + File.separatorChar + config.mCrashLogsFolderName + File.separatorChar;
            }
        }
        return rootDirPath;
    }

    static String getTagDirectory() {
        if (tagDirPath == null) {
            // Uses the same data directory as getLogDirectory but with mCrashLogsFolderName. Once
            // validateConfig has passed, the two folder names differ, so the two paths stay
            // distinct.
            tagDirPath = CrashUtils.getDataDirectory() + File.separatorChar + config.mCrashLogsFolderName + File.separatorChar;
        }
        return tagDirPath;
    }

    private static String readDexBuildId() {
        // A cached empty string from an earlier failure also returns here, so a failed read is not
        // retried.
        if (buildId != null) {
            return buildId;
        }
        ZipFile dexZip = null;
        String hex;
        try {
            dexZip = new ZipFile(CrashUtils.getApkPath());
            // If there is no classes.dex entry, getCrc is called on null and throws. The catch
            // then caches an empty id.
            ZipEntry dexEntry = dexZip.getEntry("classes.dex");
            // Long.toHexString gives lowercase hex without leading zeros, e.g. CRC 0x00AB12
            // becomes "ab12".
            hex = Long.toHexString(dexEntry.getCrc());
            buildId = hex;
            CrashLogger.log("crashsdk", "version unique build id: " + hex);
        } catch (Throwable throwable) {
            // On failure, caches "", logs the throwable, closes the zip if it was opened, and
            // returns the empty id.
            try {
                buildId = "";
                CrashUtils.logException(throwable);
            } finally {
                if (dexZip != null) {
                    try {
                        dexZip.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            return buildId;
        }
        // The id is already cached at this point, so an error while closing is ignored.
        try {
            dexZip.close();
        } catch (Throwable throwable) {
        }
        return buildId;
    }

    /**
     * native层就绪后，把crver的值传给native层
     */
    private static void syncNativeFlags() {
        // crver reaches native only while sNativeReady is set. Both readVersionInfoFromBundle and
        // pushNativeRuntimeInfo call this, so a crver set before native was ready can still be
        // sent during runtime setup.
        if (ProcessState.sNativeReady) {
            JNIBridge.nativeSet(24, 1L, AppInfo.sCrver, null);
        }
    }

    /**
     * 设置一些开关
     */
    public static void pushNativeSettings() {
        // Each value goes to JNIBridge under a fixed numeric key. Every line reads config, so
        // initialize must have run first.
        JNIBridge.setValue(11, isJavaCrashEnabled());
        JNIBridge.setValue(12, config.mAnrDumpEnabled);
        JNIBridge.setValue(13, config.mRetryLimit);
        JNIBridge.setValue(14, config.mMinDiskSpace);
        JNIBridge.setValue(15, config.mNativeThreadOption);
        JNIBridge.setValue(16, config.mNativeStackOption);
        JNIBridge.setValue(31, config.mNativeSignalOption);
        JNIBridge.setValue(18, isAnrEnabled());
        JNIBridge.setValue(20, Build.VERSION.SDK_INT);
        JNIBridge.setValue(21, config.mSuppressExtraLog);
        JNIBridge.setValue(32, config.mExtraLogLimit);
        JNIBridge.setValue(8, config.mNativeDumpMode);
        JNIBridge.setValue(9, config.mNativeDumpLevel);
        // The zip flag and the extension travel in one call: 1 or 0 for mZipLog, plus the
        // normalized, never-null extension.
        JNIBridge.nativeSet(3, config.mZipLog ? 1L : 0L, config.mZippedLogExtension, null);
        JNIBridge.setValue(4, config.mLogLevel);
        JNIBridge.setString(119, Build.FINGERPRINT);
    }

    /**
     * 初始化的时候调用这个函数，把运行时的状态传给native层
     */
    public static void pushNativeRuntimeInfo() {
        JNIBridge.setValue(23, config.mRestartEnabled);

        // These two flags are sent only when true; otherwise nothing is written for their keys.
        if (ProcessState.isSubProcess()) {
            JNIBridge.setValue(34, true);
        }

        if (CrashEnv.isDebugMode()) {
            JNIBridge.setValue(1, true);
        }

        JNIBridge.setValue(10, config.mLogFileLimit);
        JNIBridge.nativeCmd(3, config.mNativeCommandArg, null, null);
        JNIBridge.nativeSetForeground(ProcessState.isForeground());
        JNIBridge.setValue(2, ProcessState.getProcessFlag());

        // The AppInfo loaders run before AppInfo.sRuntimeInfo is read and sent on the next line.
        AppInfo.loadBuildInfo();
        AppInfo.loadPackageInfo();
        AppInfo.loadInstallInfo();
        AppInfo.loadRuntimeInfo();
        JNIBridge.setString(113, AppInfo.sRuntimeInfo);
        JNIBridge.runCommand(1);
        JNIBridge.setValue(22, config.mPendingLimit);
        JNIBridge.setString(122, AppInfo.getDefaultVersion());
        JNIBridge.setValue(33, AppInfo.getStartFlag());

        // Pass crver to native if it is ready
        syncNativeFlags();

        // Monitors start only after every value above has been pushed and crver has been synced.
        ProcessState.startMonitors();
        ProcessState.updateNativeState();
        CrashUtils.onNativeConfigured();
    }

    public static String getVersion() {
        return config.mVersion;
    }

    static int getRetryLimit() {
        return config.mRetryLimit;
    }

    static String getPackageTag() {
        return config.mPackageTag;
    }

    static boolean isNativeCrashEnabled() {
        return config.mNativeCrashEnabled;
    }

    static boolean isStackDumpEnabled() {
        return config.mStackDumpEnabled;
    }

    static int getMaxDumpSize() {
        return config.mMaxDumpSize;
    }

    static boolean isMemoryDumpEnabled() {
        return config.mMemoryDumpEnabled;
    }

    static int getMinDiskSpace() {
        return config.mMinDiskSpace;
    }

    static int getCrashFileCount() {
        return config.mCrashFileCount;
    }

    static int getAnrTimeout() {
        return config.mAnrTimeout;
    }

    static int getCrashTimeout() {
        return config.mCrashTimeout;
    }

    static boolean isAnrDumpEnabled() {
        return config.mAnrDumpEnabled;
    }

    public static boolean isUploadOnWifiOnly() {
        return config.mUploadOnWifiOnly;
    }

    static boolean isBreakpadEnabled() {
        return config.mBreakpadEnabled;
    }

    static boolean isNativeLogEnabled() {
        return config.mNativeLogEnabled;
    }

    static boolean isLaunchEnabled() {
        return config.mLaunchEnabled;
    }

    static boolean isDebugEnabled() {
        return config.mZipLog;
    }

    static int getLogLevel() {
        return config.mLogLevel;
    }

    static String getZippedLogExtension() {
        return config.mZippedLogExtension;
    }

    static int getMaxLogSize() {
        return config.mMaxLogSize;
    }

    static boolean isEncryptionEnabled() {
        return config.mEncryptLog;
    }

    /**
     * Returns true if any of the package tag, metadata or extra metadata is non-empty, checked in
     * that order.
     */
    static boolean hasCustomMetadata() {
        if (CrashUtils.isNotEmpty(config.mPackageTag)) {
            return true;
        }
        if (CrashUtils.isNotEmpty(config.mMetadata)) {
            return true;
        }
        if (CrashUtils.isNotEmpty(config.mExtraMetadata)) {
            return true;
        }
        return false;
    }

    /**
     * Initializes log storage.
     */
    static void initLogStorage() {
        // Called from initialize only when no crash is being handled. The root directory is
        // created only when ANR dumps are enabled.
        ProcessState.prepareLogStorage();
        ProcessState.registerLogStorage();

        if (config.mAnrDumpEnabled) {
            // Ensure the root directory exists
            File rootDir = new File(getRootDirectory());
            if (!rootDir.exists()) {
                rootDir.mkdirs();
            }
        }
    }

    /**
     * This method calls getRootDirectory, getVersionName, getBuildType and getBuildIdentifier, so
     * it needs both config and versionInfo set. On first use it may open the APK to read the DEX
     * CRC.
     */
    public static void pushDeviceInfoToNative() {
        JNIBridge.setString(103, CrashUtils.getDataDirectory());
        JNIBridge.setString(104, config.mTagFilesFolderName);
        JNIBridge.setString(105, config.mCrashLogsFolderName);
        JNIBridge.setString(106, getRootDirectory());
        JNIBridge.setString(107, CrashEnv.getAppIdentity());
        JNIBridge.setString(108, ProcessState.getProcessName());
        JNIBridge.setString(109, getVersionName());
        JNIBridge.setString(110, getBuildType());
        JNIBridge.setString(111, getBuildIdentifier());
        JNIBridge.setString(112, "210719141901");
        JNIBridge.setString(116, android.os.Build.MODEL);
        JNIBridge.setString(117, android.os.Build.VERSION.RELEASE);
        JNIBridge.setString(118, CrashEnv.getDeviceIdentity());
        JNIBridge.setValue(5, config.mExtraLogEnabled);
        JNIBridge.setValue(6, config.mNativeLogcatOption);
        JNIBridge.setValue(7, config.mNativeMemoryOption);
        JNIBridge.setString(100, config.mMetadata);
        JNIBridge.setString(101, config.mExtraMetadata);
        JNIBridge.setValue(35, config.mNativeExtraOption);
        JNIBridge.setValue(36, config.mNativeTailOption);
        JNIBridge.setString(131, config.mNativeExtraInfo);
        JNIBridge.setString(102, config.mVersion);
    }

    /**
     * 对一些参数合法性的检查.
     */
    public static void validateConfig(CrashConfig crashConfig) {
        // Assertions run only when enabled on the VM. Otherwise a null mTagFilesFolderName fails
        // at equals with a NullPointerException, while a null mCrashLogsFolderName simply compares
        // unequal.
        assert crashConfig.mTagFilesFolderName != null;
        assert crashConfig.mCrashLogsFolderName != null;
        // Names are compared exactly, so "Logs" and "logs" are accepted as different folders.
        if (crashConfig.mTagFilesFolderName.equals(crashConfig.mCrashLogsFolderName)) {
            throw new IllegalArgumentException("mTagFilesFolderName and mCrashLogsFolderName can not be set to the same!");
        }
    }

    static long getMaxFileSize() {
        return config.mMaxFileSize;
    }

    private static String stripUnderscores(String string) {
        // Null or underscore-free input is returned as is. replaceAll treats "_" as a regex, which
        // matches only the literal underscore.
        if (string != null && string.contains("_")) {
            return string.replaceAll("_", "-");
        }
        return string;
    }

    /**
     * 把bundle中的key做为CrashConfig的成员变量名，通过反射直接设置值，生成新的CrashConfig。
     */
    public static CrashConfig mergeConfigFromBundle(CrashConfig crashConfig, Bundle bundle) {
        // A non-null argument is modified in place and returned. Otherwise a new CrashConfig is
        // built from the stored one, or from defaults before initialize has run.
        CrashConfig resultConfig = crashConfig;
        if (resultConfig == null) {
            CrashConfig current = config;
            if (current == null) {
                resultConfig = new CrashConfig();
            } else {
                resultConfig = new CrashConfig(current);
            }
        }
        
        // getFields lists only public fields, including inherited ones. Keys naming private
        // fields, or no field at all, are ignored without error.
        Field[] configFields = resultConfig.getClass().getFields();
        for (String key: bundle.keySet()) {
            for (Field field: configFields) {
                if (field.getName().equals(key)) {
                    Object fieldValue =  bundle.get(key);
                    try {
                        // Field.set unboxes wrapper values, so an Integer fits an int field. A
                        // String for an int field, or null for a primitive, throws: key
                        // mJavaCrashLimit with "50" yields "Field mJavaCrashLimit must be a int,
                        // but give a java.lang.String".
                        field.set(resultConfig, fieldValue);
                    } catch (Exception e) {
                        CrashUtils.logException(e);
                        throw new IllegalArgumentException("Field " + key + " must be a " + field.getType().getName() + ", but give a " + (fieldValue != null ? fieldValue.getClass().getName() : "(null)"));
                    }
                }
            }
        }

        return resultConfig;
    }

    static int getMaxDiskCacheCount() {
        return config.mMaxDiskCacheCount;
    }

    /**
     * 根据bundle中的值生成新的CrashVersionInfo，bundle中有crver时同时更新crver。
     */
    public static CrashVersionInfo readVersionInfoFromBundle(Bundle bundle) {
        // The stored versionInfo is never changed here. The caller gets a new object built from
        // it, or a blank one before initialize.
        CrashVersionInfo current = versionInfo;
        CrashVersionInfo resultInfo;
        if (current == null) {
            resultInfo = new CrashVersionInfo();
        } else {
            resultInfo = new CrashVersionInfo(current);
        }

        // getString returns null for a missing key or a non-String value, so such keys, like empty
        // strings, keep the prior value.
        String field = bundle.getString("mVersion");
        if (!CrashUtils.isEmpty(field)) {
            resultInfo.mVersion = field;
        }

        field = bundle.getString("mSubVersion");
        if (!CrashUtils.isEmpty(field)) {
            resultInfo.mSubVersion = field;
        }

        field = bundle.getString("mBuildId");
        if (!CrashUtils.isEmpty(field)) {
            resultInfo.mBuildId = field;
        }

        field = bundle.getString("crver");
        if (!CrashUtils.isEmpty(field)) {
            // Unlike the other keys, crver updates global AppInfo state at once and is pushed to
            // native if it is ready, even though the returned object has not been stored anywhere.
            AppInfo.sCrver = field;
            syncNativeFlags();
        }

        return resultInfo;
    }
}
