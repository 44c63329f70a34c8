/*
 * Wraps a union ad SDK behind a lazily created singleton. initAdSdk has to run before any loader,
 * because every loader reaches the SDK through AdUnionTool.getAdTool(). The feed, draw-video and
 * reward-video loaders each build a UnionAdSlot, start an asynchronous load and pass the SDK's
 * listener events on to the caller. Both reward-video paths skip the ad and switch to the home
 * video tab whenever AdConfig.isVideoPageEnabled() is true. The static slot helpers compare a
 * package string against a fixed list, and since that string is set to com.video.xch in each
 * helper, each one returns its com.video.xch branch value.
 */
package app.clean;

import android.util.Log;

import com.melneza.baseutils.GlobalConfig;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.box.BaseApplication;
import com.lannevel.box.home.tinyredpacket.AdDialogActivity;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;

import java.util.HashMap;
import java.util.List;

public class AdManager {
    /**
     * Built by the first getInstance call and shared by all later callers.
     */
    private static AdManager instance;
    /**
     * Holds the caller of the latest loadSmallRedPackAd until a load finishes. A later call
     * replaces it, and whichever load completes first hands its ads to the stored callback and
     * then clears it.
     */
    private AdDialogActivity.FeedAdCallback pendingCallback;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /** Initialize the ad SDK with app keys and channel config */
    public void initAdSdk() {
        // Registers four app keys under the short names tt, ymb, gdt and smb, each read from
        // AppConfig, along with the channel code and the application context, with debug output
        // off.
        AdUnionTool.initialize(new AdUnionTool.Builder()
                .setDebug(false)
                .setAppKey("tt", AppConfig.getTtAppKey())
                .setAppKey("ymb", AppConfig.getTrackingKey())
                .setAppKey("gdt", AppConfig.getAdAppId())
                .setAppKey("smb", AppConfig.getExtraParam())
                .setChannel(GlobalConfig.getInstance().getChannelCode())
                .setContext(BaseApplication.getContext())
                .build());
    }

    /**
     * Requests a single express feed ad adWidth wide with height 0. The slot id comes from
     * getDrawVideoSlotId, which resolves to 74100 for the fixed package string.
     */
    public void loadSmallRedPackAd(final AdDialogActivity.FeedAdCallback callback,
                                    int adWidth, int page, int eventType) {
        Logger.log("AdManager", "showSmallRedPackImageAd >>>> ");
        // Kept in the field rather than captured, so the listener reads whichever callback is
        // current at the moment the load completes.
        pendingCallback = callback;
        UnionAdSlot adSlot = new UnionAdSlot.Builder()
                .setSlotId(getDrawVideoSlotId())
                .setAdCount(1)
                .setExpressViewSize(adWidth, 0)
                .build();
        AdUnionTool.getAdTool().getAdManager().loadFeedAdAsync(adSlot,
                new UnionFeedAd.UnionFeedAdListener() {
                    @Override
                    public void onError(int code, String errorMsg) {
                        Log.e("StorageChooserActivity", code + " : " + errorMsg);
                        Logger.log("AdManager", "showSmallRedPackImageAd onFill>>>>code " + code + " msg " + errorMsg);
                        // On error the caller is not notified at all; the stored callback is only
                        // dropped.
                        pendingCallback = null;
                    }

                    @Override
                    public void onLoad(List<UnionFeedAd> ads) {
                        Logger.log("AdManager", "showSmallRedPackImageAd onFill>>>>ads " + ads);
                        // The check is needed because an earlier completion may already have
                        // cleared the field.
                        if (pendingCallback != null) {
                            pendingCallback.onAdsLoaded(ads);
                        }
                        pendingCallback = null;
                    }
                });
    }

    /** Load and show reward video ad */
    public void loadRewardVideo(final RewardCallback callback, int slotId, final String rewardData) {
        // When the video page flag is on, no ad is requested and no RewardCallback method fires;
        // the app switches to the home tab keyed key_video_page instead.
        if (AdConfig.isVideoPageEnabled()) {
            TabFragmentHelper.navigateToHomeTab("key_video_page");
        } else {
            UnionAdSlot adSlot = new UnionAdSlot.Builder()
                    .setSlotId(slotId)
                    .build();
            Logger.log("AdManager", "gotoRewardVideo_2");
            // The loaded ad is shown at once on the activity that ActivityTracker reports as
            // topmost. rewardData is passed back unchanged with every callback.
            AdUnionTool.getAdTool().getAdManager().loadRewardVideoAd(adSlot,
                    new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                        @Override
                        public void onError(int code, String errorMsg) {
                            // Each failure is reported as an ad_error_info event, with the code
                            // turned into a string; for example code 20 is sent as "20".
                            HashMap<String, String> params = new HashMap<>();
                            params.put("error_msg", errorMsg);
                            params.put("error_code", code + "");
                            AdStatsReporter.report("ad_error_info", params);
                            Log.e("StorageChooserActivity", "错误码: " + code + " | " + errorMsg);
                            // This is the only place onRewardFailed is sent, so a load error is
                            // the one failure the caller hears about.
                            if (callback != null) {
                                callback.onRewardFailed(rewardData);
                            }
                            Log.e("AdLiquid", "code == " + code + " and Message == " + errorMsg);
                        }

                        @Override
                        public void onLoad(UnionRewardVideoAd ad) {
                            Log.d("StorageChooserActivity", "激励视频广告请求成功，在合适的地方调用showRewardVideoAd1方法");
                            // A null ad is ignored, so in that case the caller receives neither a
                            // failure nor a close.
                            if (ad != null) {
                                Log.d("StorageChooserActivity", "激励视频广告请求成功，在合适的地方调用showRewardVideoAd方法");
                                ad.setUnionRewardAdInteractionListener(new UnionRewardVideoAd.UnionRewardAdInteractionListener() {
                                    @Override
                                    public void onAdShow() {
                                    }

                                    @Override
                                    public void onAdVideoBarClick() {
                                    }

                                    // Reward verification is not acted on; completion reaches the
                                    // caller only from onVideoComplete.
                                    @Override
                                    public void onRewardVerify(boolean verified, int type, String extra) {
                                    }

                                    @Override
                                    public void onSkippedVideo() {
                                    }

                                    @Override
                                    public void onAdClose() {
                                        // Close and completion are separate signals, and each
                                        // carries the same rewardData.
                                        if (callback != null) {
                                            callback.onRewardClosed(rewardData);
                                        }
                                        Log.e("AdLiquid", "onClose == ");
                                    }

                                    @Override
                                    public void onVideoComplete() {
                                        if (callback != null) {
                                            callback.onRewardComplete(rewardData);
                                        }
                                        Log.e("AdLiquid", "onReward == ");
                                    }

                                    @Override
                                    public void onVideoError() {
                                    }
                                });
                                ad.showRewardVideoAd(ActivityTracker.getInstance().getTopActivity());
                            }
                        }
                    });
        }
    }

    // ---- Static slot-id helpers based on package name ----

    public static int getAdSlotPosition(int slotId) {
        // Starts at 3. Any exception from the ADX manager keeps that default, and a returned
        // position above 10 is replaced by 3. For example, 7 passes through while 12 becomes 3,
        // and values of 10 or less, including negatives, are returned unchanged.
        int position = 3;
        try {
            position = AdTool.getAdTool().getAdxManager().getSlotPosition(slotId);
        } catch (Exception e) {
        }
        if (position > 10) {
            position = 3;
        }
        return position;
    }

    public static int getRewardVideoSlotId() {
        // pkg is a constant, so the chain always takes the com.video.xch branch and returns 75100.
        // The starting 55100 would apply only to com.video.kd or to a package outside the list.
        int slotId = 55100;
        String pkg = "com.video.xch";
        if ("com.video.kd".equals(pkg)) {
            slotId = 55100;
        } else if ("com.video.yy".equals(pkg)) {
            slotId = 65100;
        } else if ("com.video.xch".equals(pkg)) {
            slotId = 75100;
        } else if ("com.video.msss".equals(pkg)) {
            slotId = 235100;
        } else if ("com.video.gs".equals(pkg)) {
            slotId = 135100;
        } else if ("com.video.yl".equals(pkg)) {
            slotId = 145100;
        } else if ("com.video.qc".equals(pkg)) {
            slotId = 155100;
        } else if ("com.video.bsj".equals(pkg)) {
            slotId = 165100;
        }
        return slotId;
    }

    /**
     * For the fixed pkg the result is 72106 when AdConfig.isNewSlotEnabled() is true and 72100
     * otherwise. The com.video.yy branch instead picks by extract group: 1 gives 62160, 2 gives
     * 62161 and any other value gives 62100.
     */
    public static int getSmallRedPackSlotId() {
        int slotId = 52100;
        String pkg = "com.video.xch";
        if ("com.video.kd".equals(pkg)) {
            slotId = 52100;
        } else if ("com.video.yy".equals(pkg)) {
            if (AdConfig.getSmallExtractGroup() == 1) {
                slotId = 62160;
            } else if (AdConfig.getSmallExtractGroup() == 2) {
                slotId = 62161;
            } else {
                slotId = 62100;
            }
            Logger.log("AdManager", "small_extract_group=" + AdConfig.getSmallExtractGroup() + "slotid=" + slotId);
        } else if ("com.video.xch".equals(pkg)) {
            if (AdConfig.isNewSlotEnabled()) {
                slotId = 72106;
            } else {
                slotId = 72100;
            }
        } else if ("com.video.msss".equals(pkg)) {
            slotId = 232100;
        } else if ("com.video.gs".equals(pkg)) {
            slotId = 132100;
        } else if ("com.video.yl".equals(pkg)) {
            slotId = 142100;
        } else if ("com.video.qc".equals(pkg)) {
            slotId = 152100;
        } else if ("com.video.bsj".equals(pkg)) {
            slotId = 162100;
        }
        return slotId;
    }

    /**
     * Returns 72101 for the fixed pkg; the starting 52101 equals the com.video.kd value.
     */
    public static int getBannerSlotId() {
        int slotId = 52101;
        String pkg = "com.video.xch";
        if ("com.video.kd".equals(pkg)) {
            slotId = 52101;
        } else if ("com.video.yy".equals(pkg)) {
            slotId = 62101;
        } else if ("com.video.xch".equals(pkg)) {
            slotId = 72101;
        } else if ("com.video.msss".equals(pkg)) {
            slotId = 232101;
        } else if ("com.video.gs".equals(pkg)) {
            slotId = 132101;
        } else if ("com.video.yl".equals(pkg)) {
            slotId = 142101;
        } else if ("com.video.qc".equals(pkg)) {
            slotId = 152101;
        } else if ("com.video.bsj".equals(pkg)) {
            slotId = 162101;
        }
        return slotId;
    }

    /**
     * Returns 72102 for the fixed pkg; the starting 52102 equals the com.video.kd value.
     */
    public static int getInterstitialSlotId() {
        int slotId = 52102;
        String pkg = "com.video.xch";
        if ("com.video.kd".equals(pkg)) {
            slotId = 52102;
        } else if ("com.video.yy".equals(pkg)) {
            slotId = 62102;
        } else if ("com.video.xch".equals(pkg)) {
            slotId = 72102;
        } else if ("com.video.msss".equals(pkg)) {
            slotId = 232102;
        } else if ("com.video.gs".equals(pkg)) {
            slotId = 132102;
        } else if ("com.video.yl".equals(pkg)) {
            slotId = 142102;
        } else if ("com.video.qc".equals(pkg)) {
            slotId = 152102;
        } else if ("com.video.bsj".equals(pkg)) {
            slotId = 162102;
        }
        return slotId;
    }

    /**
     * Returns 72103 for the fixed pkg.
     */
    public static int getSplashSlotId() {
        int slotId = 52103;
        String pkg = "com.video.xch";
        if ("com.video.kd".equals(pkg)) {
            slotId = 52103;
        } else if ("com.video.yy".equals(pkg)) {
            slotId = 62103;
        } else if ("com.video.xch".equals(pkg)) {
            slotId = 72103;
        } else if ("com.video.msss".equals(pkg)) {
            slotId = 232103;
        } else if ("com.video.gs".equals(pkg)) {
            slotId = 132103;
        } else if ("com.video.yl".equals(pkg)) {
            slotId = 142103;
        } else if ("com.video.qc".equals(pkg)) {
            slotId = 152103;
        } else if ("com.video.bsj".equals(pkg)) {
            slotId = 162103;
        }
        return slotId;
    }

    /**
     * Returns 74100 for the fixed pkg; the starting 52103 is returned only for a package outside
     * the list.
     */
    public static int getDrawVideoSlotId() {
        int slotId = 52103;
        String pkg = "com.video.xch";
        if ("com.video.kd".equals(pkg)) {
            slotId = 54100;
        } else if ("com.video.yy".equals(pkg)) {
            slotId = 64100;
        } else if ("com.video.xch".equals(pkg)) {
            slotId = 74100;
        } else if ("com.video.msss".equals(pkg)) {
            slotId = 234100;
        } else if ("com.video.gs".equals(pkg)) {
            slotId = 134100;
        } else if ("com.video.yl".equals(pkg)) {
            slotId = 144100;
        } else if ("com.video.qc".equals(pkg)) {
            slotId = 154100;
        } else if ("com.video.bsj".equals(pkg)) {
            slotId = 164100;
        }
        return slotId;
    }

    /**
     * Returns 72104 for the fixed pkg; the starting 52103 is returned only for a package outside
     * the list.
     */
    public static int getNativeSlotId() {
        int slotId = 52103;
        String pkg = "com.video.xch";
        if ("com.video.kd".equals(pkg)) {
            slotId = 52104;
        } else if ("com.video.yy".equals(pkg)) {
            slotId = 62104;
        } else if ("com.video.xch".equals(pkg)) {
            slotId = 72104;
        } else if ("com.video.msss".equals(pkg)) {
            slotId = 232104;
        } else if ("com.video.gs".equals(pkg)) {
            slotId = 132104;
        } else if ("com.video.yl".equals(pkg)) {
            slotId = 142104;
        } else if ("com.video.qc".equals(pkg)) {
            slotId = 152104;
        } else if ("com.video.bsj".equals(pkg)) {
            slotId = 162104;
        }
        return slotId;
    }

    /** Callback interface for reward video ad lifecycle events */
    public interface RewardCallback {
        /**
         * Fired by loadRewardVideo only on a load error, never on the video-page path or when the
         * SDK returns a null ad.
         */
        void onRewardFailed(String rewardData);

        void onRewardClosed(String rewardData);

        void onRewardComplete(String rewardData);
    }

    /**
     * Requests three draw-video ads on the slot from getRewardVideoSlotId (75100 for the fixed
     * pkg) and passes both outcomes to the caller's listener, which may be null. Errors go to
     * ad_error_info before the caller sees them.
     */
    public void loadDrawVideoAds(final UnionDrawVideoAd.UnionDrawVideoAdListener callback) {
        UnionAdSlot adSlot = new UnionAdSlot.Builder()
                .setSlotId(getRewardVideoSlotId())
                .setAdCount(3)
                .build();
        AdUnionTool.getAdTool().getAdManager().loadDrawVideoAdAsync(adSlot,
                new UnionDrawVideoAd.UnionDrawVideoAdListener() {
                    @Override
                    public void onLoad(List<UnionDrawVideoAd> ads) {
                        if (callback != null) {
                            callback.onLoad(ads);
                        }
                    }

                    @Override
                    public void onError(int code, String errorMsg) {
                        Log.e("DrawVideoActivity", code + " : " + errorMsg);
                        HashMap<String, String> errorParams = new HashMap<>();
                        errorParams.put("error_msg", errorMsg);
                        errorParams.put("error_code", code + "");
                        AdStatsReporter.report("ad_error_info", errorParams);
                        if (callback != null) {
                            callback.onError(code, errorMsg);
                        }
                    }
                });
    }

    /** Play a reward video ad directly using a lightweight adapter for the completion callback */
    public static void playRewardVideo(int slotId, final String rewardKey) {
        // Static form of loadRewardVideo with no caller callback. A load failure is only logged
        // and reported, and the reward is sent through
        // UserAccountManager.reportAdReward(rewardKey) when the video completes.
        if (AdConfig.isVideoPageEnabled()) {
            TabFragmentHelper.navigateToHomeTab("key_video_page");
        } else {
            UnionAdSlot adSlot = new UnionAdSlot.Builder()
                    .setSlotId(slotId)
                    .build();
            Logger.log("AdManager", "gotoRewardVideo");
            AdUnionTool.getAdTool().getAdManager().loadRewardVideoAd(adSlot,
                    new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                        @Override
                        public void onError(int code, String errorMsg) {
                            HashMap<String, String> errorParams = new HashMap<>();
                            errorParams.put("error_msg", errorMsg);
                            errorParams.put("error_code", code + "");
                            AdStatsReporter.report("ad_error_info", errorParams);
                            Logger.log("AdManager", "错误码: " + code + " | " + errorMsg);
                        }

                        @Override
                        public void onLoad(UnionRewardVideoAd ad) {
                            if (ad != null) {
                                Logger.log("AdManager", "激励视频广告请求成功,在合适的地方调用showRewardVideoAd方法");
                                // Only onVideoComplete is overridden in this adapter subclass, so
                                // it is the one event handled here.
                                ad.setUnionRewardAdInteractionListener(new RewardVideoListenerAdapter() {
                                    @Override
                                    public void onVideoComplete() {
                                        Logger.log("RewardVideo", "onComplete");
                                        UserAccountManager.getInstance().reportAdReward(rewardKey);
                                    }
                                });
                                ad.showRewardVideoAd(ActivityTracker.getInstance().getTopActivity());
                            }
                        }
                    });
        }
    }
}
