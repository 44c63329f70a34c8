/* Stand-in for the ad union SDK's ad request (see AdUnionTool): the slot id and how many ads. */
package com.lannevel.union.sdk;

public class UnionAdSlot {
    int slotId;
    int adCount = 1;

    /** What every load listener hears when a load fails. */
    interface ErrorListener {
        void onError(int code, String errorMsg);
    }

    public static class Builder {
        private final UnionAdSlot slot = new UnionAdSlot();

        public Builder setSlotId(int slotId) {
            slot.slotId = slotId;
            return this;
        }

        public Builder setAdCount(int adCount) {
            slot.adCount = adCount;
            return this;
        }

        public Builder setExpressViewSize(int width, int height) {
            return this;
        }

        public UnionAdSlot build() {
            return slot;
        }
    }
}
