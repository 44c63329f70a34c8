package app.clean;

import android.widget.Toast;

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
            Logger2.d("RewardReporter", "handleReward " + e.getMessage());
        }
    }
}
