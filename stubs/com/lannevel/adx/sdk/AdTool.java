/*
 * Stand-in for the ad SDK's entry point (com.lannevel.adx.sdk.AdTool), which no registry serves.
 * It gives the calls the app makes: the user profile handed to the ad manager, and a slot's place
 * in a feed, here the app's own default (3) since no ad platform configures slots.
 */
package com.lannevel.adx.sdk;

public class AdTool {
    private static final AdTool INSTANCE = new AdTool();
    private final AdxManager adxManager = new AdxManager();

    public static AdTool getAdTool() {
        return INSTANCE;
    }

    public AdxManager getAdxManager() {
        return adxManager;
    }

    public static class AdxManager {
        private volatile String userInfo;

        public void setUserInfo(String json) {
            userInfo = json;
        }

        public int getSlotPosition(int slotId) {
            return 3;
        }
    }
}
