package com.belrivia.atom.sdk.models;

/**
 * One installed app as the host reports it (Atom.setInstalledApps); DatabaseManager.insertUserAppInfo
 * stores it in vrv_atom_userAppInfo.
 */
public class AppInfo {

    private final String packageName;
    private final String appName;
    private final String versionName;
    /**
     * A long, so version codes above the int range fit.
     */
    private final long versionCode;
    private final long installDate;
    private final long updateDate;
    private final String installSource;
    private final int timeIndex;
    private final boolean matched;

    /**
     * Every field is final and set once here. Nothing is checked or defaulted, so null strings
     * stay null.
     */
    public AppInfo(String packageName, String appName, String versionName, long versionCode,
                   long installDate, long updateDate, String installSource, int timeIndex, boolean matched) {
        this.packageName = packageName;
        this.appName = appName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.installDate = installDate;
        this.updateDate = updateDate;
        this.installSource = installSource;
        this.timeIndex = timeIndex;
        this.matched = matched;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public long getInstallDate() {
        return installDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public String getInstallSource() {
        return installSource;
    }

    public int getTimeIndex() {
        return timeIndex;
    }

    public boolean getMatched() {
        return matched;
    }
}
