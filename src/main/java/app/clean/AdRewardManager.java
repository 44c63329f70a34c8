package app.clean;

/** The signed-in account's ad-reward state: the gold the next small-video ad grants, learned from ad_reward replies. */
public class AdRewardManager {
    public static int smallVideoNextGold = 0;

    public interface RewardListener {
        void onRefreshed(int smallVideoNextGold);
    }

    /** A new account starts afresh: its next gold is learned from its own next ad_reward reply. */
    public static void refresh(RewardListener listener) {
        smallVideoNextGold = 0;
        if (listener != null) {
            listener.onRefreshed(smallVideoNextGold);
        }
    }
}
