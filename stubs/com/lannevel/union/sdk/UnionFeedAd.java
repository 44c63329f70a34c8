/* Stand-in for the ad union SDK's feed ad (see AdUnionTool). */
package com.lannevel.union.sdk;

import java.util.List;

public class UnionFeedAd {
    public interface UnionFeedAdListener extends UnionAdSlot.ErrorListener {
        void onLoad(List<UnionFeedAd> ads);
    }
}
