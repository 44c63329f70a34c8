package app.clean;

import com.video.xch.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** The signed-in account's ad-reward state: the gold the next small-video ad grants, learned from ad_reward replies. */
public class AdRewardManager {
    public static int smallVideoNextGold = 0;
    private static final Set<RedPackListener> redPackListeners = new LinkedHashSet<>();

    public interface RewardListener {
        void onRefreshed(int smallVideoNextGold);
    }

    /** A new account starts afresh: its next gold is learned from its own next ad_reward reply. */
    public static void refresh(RewardListener listener) {
        smallVideoNextGold = 0;
        if (listener != null) {
            listener.onRefreshed(smallVideoNextGold);
        }
        for (RedPackListener redPackListener : new ArrayList<>(redPackListeners)) {
            redPackListener.call(smallVideoNextGold > 0);
        }
    }

    /** The listener hears, on each refresh, whether a red-pack reward waits. */
    public static void register(RedPackListener listener) {
        redPackListeners.add(listener);
    }

    public static void unregister(RedPackListener listener) {
        redPackListeners.remove(listener);
    }

    /** Whether the ad pages use their dark look, from the app's settings. */
    public static boolean isDarkMode() {
        return AppContext.get().getResources().getBoolean(R.bool.ad_dark_mode);
    }
}
