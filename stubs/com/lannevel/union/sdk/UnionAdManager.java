/*
 * Stand-in for the ad union SDK's ad manager (see AdUnionTool): a load answers on the main thread
 * with as many stand-in ads as the slot asks for, or with an error when the SDK was not initialized
 * or the slot id is not a real one.
 */
package com.lannevel.union.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class UnionAdManager {
    private final AdUnionTool tool;
    private final Handler main = new Handler(Looper.getMainLooper());

    UnionAdManager(AdUnionTool tool) {
        this.tool = tool;
    }

    public void loadFeedAdAsync(final UnionAdSlot slot, final UnionFeedAd.UnionFeedAdListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!check(slot, listener)) {
                    return;
                }
                List<UnionFeedAd> ads = new ArrayList<>();
                for (int i = 0; i < slot.adCount; i++) {
                    ads.add(new UnionFeedAd());
                }
                listener.onLoad(ads);
            }
        });
    }

    public void loadDrawVideoAdAsync(final UnionAdSlot slot, final UnionDrawVideoAd.UnionDrawVideoAdListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!check(slot, listener)) {
                    return;
                }
                List<UnionDrawVideoAd> ads = new ArrayList<>();
                for (int i = 0; i < slot.adCount; i++) {
                    ads.add(new UnionDrawVideoAd());
                }
                listener.onLoad(ads);
            }
        });
    }

    public void loadRewardVideoAd(final UnionAdSlot slot, final UnionRewardVideoAd.UnionRewardVideoAdListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (check(slot, listener)) {
                    listener.onLoad(new UnionRewardVideoAd());
                }
            }
        });
    }

    private boolean check(UnionAdSlot slot, UnionAdSlot.ErrorListener listener) {
        if (tool.context == null) {
            listener.onError(40001, "sdk not initialized");
        } else if (slot.slotId <= 0) {
            listener.onError(40002, "invalid slot id " + slot.slotId);
        } else {
            return true;
        }
        return false;
    }
}
