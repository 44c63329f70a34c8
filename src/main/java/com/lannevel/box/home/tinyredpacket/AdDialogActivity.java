package com.lannevel.box.home.tinyredpacket;

import com.lannevel.union.sdk.UnionFeedAd;

import java.util.List;

/** The tiny red packet's ad dialog: here only the callback that hears the loaded feed ads. */
public class AdDialogActivity {
    public interface FeedAdCallback {
        void onAdsLoaded(List<UnionFeedAd> ads);
    }
}
