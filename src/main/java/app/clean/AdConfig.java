package app.clean;

import com.video.xch.R;

/**
 * The ad and reward switches: the app's settings in res, each one overridden by a value saved
 * under its key in the "ad_config" preferences.
 */
public class AdConfig {
    private static final String FILE = "ad_config";

    private static boolean flag(String key, int resId) {
        return PrefsStore.getBoolean(FILE, key, AppContext.get().getResources().getBoolean(resId));
    }

    public static boolean isVideoPageEnabled() {
        return flag("video_page_enabled", R.bool.ad_video_page_enabled);
    }

    public static boolean isSignAdDisabled() {
        return flag("sign_ad_disabled", R.bool.ad_sign_ad_disabled);
    }

    public static boolean isRewardAdDisabled() {
        return flag("reward_ad_disabled", R.bool.ad_reward_ad_disabled);
    }

    public static boolean isRewardDialogEnabled() {
        return flag("reward_dialog_enabled", R.bool.ad_reward_dialog_enabled);
    }

    /** Set once RewardReporter.showRewardDialog has shown the dialog. */
    public static boolean isRewardDialogShown() {
        return PrefsStore.getBoolean(FILE, "reward_dialog_shown", false);
    }

    public static void setRewardDialogShown() {
        PrefsStore.putBoolean(FILE, "reward_dialog_shown", true);
    }

    public static boolean isWithdrawHidden() {
        return flag("withdraw_hidden", R.bool.ad_withdraw_hidden);
    }

    public static boolean isWithdrawCardExposeEnabled() {
        return flag("withdraw_card_expose_enabled", R.bool.ad_withdraw_card_expose_enabled);
    }

    public static int getSmallExtractGroup() {
        return AppContext.get().getResources().getInteger(R.integer.ad_small_extract_group);
    }

    public static boolean isNewSlotEnabled() {
        return flag("new_slot_enabled", R.bool.ad_new_slot_enabled);
    }

    /** Whether the web tab is highlighted on the listed hours. */
    public static boolean isTimeSlotReminderEnabled() {
        return flag("time_slot_reminder", R.bool.ad_time_slot_reminder);
    }
}
