/*
 * Stand-in for the ad union SDK's reward video ad (see AdUnionTool): showing it plays it through at
 * once, onAdShow, onVideoComplete, onAdClose.
 */
package com.lannevel.union.sdk;

import android.app.Activity;

public class UnionRewardVideoAd {
    private UnionRewardAdInteractionListener listener;

    public void setUnionRewardAdInteractionListener(UnionRewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        if (listener != null) {
            listener.onAdShow();
            listener.onVideoComplete();
            listener.onAdClose();
        }
    }

    public interface UnionRewardVideoAdListener extends UnionAdSlot.ErrorListener {
        void onLoad(UnionRewardVideoAd ad);
    }

    public interface UnionRewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onRewardVerify(boolean verified, int type, String extra);

        void onSkippedVideo();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();
    }
}
