package com.melneza.baseutils;

import com.lannevel.box.BaseApplication;
import com.video.xch.R;

/** App-wide settings: the channel the build is published on and the ads loaded ahead. */
public class GlobalConfig {
    private static final GlobalConfig instance = new GlobalConfig();

    public static GlobalConfig getInstance() {
        return instance;
    }

    public String getChannelCode() {
        return BaseApplication.getContext().getString(R.string.channel_code);
    }

    /** The ads the home screen loads ahead. */
    public String[] getPreloadConfig() {
        return BaseApplication.getContext().getResources().getStringArray(R.array.preload_ads);
    }
}
