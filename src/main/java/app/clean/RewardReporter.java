package app.clean;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.video.xch.R;

import java.util.HashMap;

import org.json.JSONObject;

/** Shows the rewards the server grants. */
public class RewardReporter {
    /** Shows the gold a reward reply (code 1) grants, e.g. {"data":{"gold":100}}; a reply without it shows nothing. */
    public static void handleReward(String result) {
        try {
            JSONObject data = new JSONObject(result).optJSONObject("data");
            int gold = data == null ? 0 : data.optInt("gold");
            if (gold > 0) {
                ToastUtil.showToast(AppContext.getContext(), "+" + gold + " 金币", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            Logger.d("RewardReporter", "handleReward " + e.getMessage());
        }
    }

    /** The new user's reward dialog. Once shown, AdConfig.isRewardDialogShown answers true. */
    public static void showRewardDialog(Context context, DialogInterface.OnDismissListener onDismiss) {
        AdConfig.setRewardDialogShown();
        new AlertDialog.Builder(context)
                .setTitle(R.string.reward_dialog_title)
                .setMessage(R.string.reward_dialog_message)
                .setPositiveButton(R.string.reward_dialog_ok, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    /**
     * The sign-in reward: title and desc, and a button (buttonName, else "watch the video for rate
     * times the gold") that calls onConfirm. key names the dialog in the statistics.
     */
    public static void showSignReward(Activity activity, String key, String title, String desc, int rate,
                                      String buttonName, final SignCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", key);
        AdStatsReporter.report("sign_reward_show", params);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(desc)
                .setPositiveButton(TextUtils.isEmpty(buttonName) ? activity.getString(R.string.sign_video_button, rate) : buttonName,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onConfirm();
                            }
                        })
                .show();
    }

    public interface SignCallback {
        void onConfirm();
    }

    /** Reports the reward of that type to the server, which grants it. */
    public static void reportReward(String rewardType) {
        UserAccountManager.getInstance().reportCommonReward(rewardType);
    }

    /** The dialog that asks for the permissions the app needs; it stays until the user closes it. */
    public static Dialog createPermissionDialog(Activity activity, String text) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_permission_title)
                .setMessage(text)
                .setPositiveButton(R.string.reward_dialog_ok, null)
                .create();
    }
}
