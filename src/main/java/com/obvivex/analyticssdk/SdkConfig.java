package com.obvivex.analyticssdk;

/**
 * SDK-wide settings; a non-empty version name here overrides the package's version in AppInfo.
 */
public class SdkConfig {
    private static final SdkConfig instance = new SdkConfig();
    /**
     * Null or empty means AppInfo keeps the package's own version name.
     */
    private String versionName;

    public static SdkConfig getInstance() {
        return instance;
    }

    public String getVersionName() {
        return versionName;
    }
}
