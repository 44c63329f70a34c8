/* Stand-in for the ad union SDK's draw (full-screen feed) video ad (see AdUnionTool). */
package com.lannevel.union.sdk;

import java.util.List;

public class UnionDrawVideoAd {
    public interface UnionDrawVideoAdListener extends UnionAdSlot.ErrorListener {
        void onLoad(List<UnionDrawVideoAd> ads);
    }
}
