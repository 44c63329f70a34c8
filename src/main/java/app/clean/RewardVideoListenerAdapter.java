package app.clean;

import com.lannevel.union.sdk.UnionRewardVideoAd;

/** A reward video interaction listener whose methods do nothing: override only what is needed. */
public class RewardVideoListenerAdapter implements UnionRewardVideoAd.UnionRewardAdInteractionListener {
    @Override
    public void onAdShow() {
    }

    @Override
    public void onAdVideoBarClick() {
    }

    @Override
    public void onRewardVerify(boolean verified, int type, String extra) {
    }

    @Override
    public void onSkippedVideo() {
    }

    @Override
    public void onAdClose() {
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onVideoError() {
    }
}
