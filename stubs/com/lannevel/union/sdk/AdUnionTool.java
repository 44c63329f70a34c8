/*
 * Stand-in for the ad union SDK (com.lannevel.union.sdk), which no registry serves: no ad network is
 * reached. initialize keeps the app keys and channel; getAdTool().getAdManager() loads stand-in ads.
 */
package com.lannevel.union.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AdUnionTool {
    private static AdUnionTool adTool;

    final Map<String, String> appKeys = new HashMap<>();
    String channel;
    Context context;
    private final UnionAdManager adManager = new UnionAdManager(this);

    public static void initialize(AdUnionTool tool) {
        adTool = tool;
    }

    /** The initialized tool; before initialize, one whose loads all fail. */
    public static AdUnionTool getAdTool() {
        return adTool != null ? adTool : new AdUnionTool();
    }

    public UnionAdManager getAdManager() {
        return adManager;
    }

    public static class Builder {
        private final AdUnionTool tool = new AdUnionTool();

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setAppKey(String network, String key) {
            tool.appKeys.put(network, key);
            return this;
        }

        public Builder setChannel(String channel) {
            tool.channel = channel;
            return this;
        }

        public Builder setContext(Context context) {
            tool.context = context;
            return this;
        }

        public AdUnionTool build() {
            return tool;
        }
    }
}
