package com.video.xch;

/** What the Android build would generate: the application id the code compares with other builds'. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.video.xch";
}
