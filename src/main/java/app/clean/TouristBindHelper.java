/*
 * Moves a tourist session onto a phone or WeChat account. showCheckDialogWithCallback shows the
 * tourist's balances next to the target account and keeps the LoginResultCallback in a static
 * field. Its login button opens showBindDialog, and that dialog's confirm button posts the bind
 * request. Every close button and every bind outcome reports to that stored callback, so a later
 * call replaces the listener for any request still in flight. A successful bind saves the returned
 * yid and account in UserAccountManager and notifies its listeners. showTouristDialog and
 * saveCheckTime are separate from this chain.
 */
package app.clean;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melneza.retrofithttp.CookieUtils;
import com.melneza.retrofithttp.RetrofitHttpManager;
import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;
import com.lannevel.box.customview.CircleImageView;
import com.video.xch.R;

import java.util.HashMap;

import org.json.JSONObject;

public class TouristBindHelper {
    /**
     * Uses UserAccountManager's simple name, so log lines from this class appear under that tag.
     */
    private static final String TAG = UserAccountManager.class.getSimpleName();
    private static boolean firstCheck = true;
    private static LoginResultCallback resultCallback;
    /**
     * Balance rounded down to a multiple of touristsPopGold; saveCheckTime writes it together with
     * lastCheckTime.
     */
    private static long checkedGoldCoins = 0;
    private static long lastCheckTime = 0;

    public interface LoginResultCallback {
        void onResult(boolean success);
    }

    /**
     * Save tourist check time snapshot
     */
    public static void saveCheckTime() {
        // The division drops the remainder before multiplying. For example, a balance of 1234 with
        // touristsPopGold 500 gives 2 * 500 = 1000.
        checkedGoldCoins = (int) (UserAccountManager.getInstance().getGoldCoinBalance() / UserAccountManager.touristsPopGold)
                * UserAccountManager.touristsPopGold;
        // Wall-clock milliseconds, so a change to the device clock shifts the saved moment.
        lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Show a simple tourist dialog with a login button
     */
    public static void showTouristDialog(final Context context) {
        // Both buttons dismiss the dialog, and only the login button goes on to LoginNavigator; no
        // result callback is involved here.
        final Dialog dialog = new Dialog(context, R.style.BaseDialog);
        dialog.setContentView(R.layout.travel_dialog);
        dialog.findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LoginNavigator.navigateToLogin(context);
            }
        });

        dialog.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Show login check dialog with callback
     */
    public static void showCheckDialogWithCallback(final Context context, final String loginType,
                                                   final LoginResultCallback callback) {
        // Stored before anything is shown, so the close buttons here and in showBindDialog, and
        // both bind requests, all report to this caller.
        resultCallback = callback;

        final Dialog dialog = new Dialog(context, R.style.BaseDialog);
        dialog.setContentView(R.layout.travel_check_dialog);
        dialog.findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showBindDialog(context, loginType);
            }
        });

        dialog.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports false. The login button reports nothing itself and leaves the
                // result to the bind dialog.
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
                dialog.dismiss();
            }
        });

        ((TextView) dialog.findViewById(R.id.tv_tourists_name)).setText(
                UserAccountManager.getInstance().getUserName());
        // The tourist column reads the current user's name, avatar, gold coins and cash from
        // UserAccountManager, with touristor_icon as the avatar placeholder.
        ImageLoader.display((CircleImageView) dialog.findViewById(R.id.img_tourists_head),
                UserAccountManager.getInstance().getAvatarImage(), R.drawable.touristor_icon);
        ((TextView) dialog.findViewById(R.id.tv_tourists_flash)).setText(
                UserAccountManager.getInstance().getGoldCoinCount() + " 金币");
        ((TextView) dialog.findViewById(R.id.tv_tourists_balance)).setText(
                UserAccountManager.getInstance().getCashBalance() + " 现金");

        ((TextView) dialog.findViewById(R.id.tv_user_name)).setText(
                UserAccountManager.getInstance().displayName);
        // The target column reads displayName, headImgUrl and the tmp balances as they stand, so
        // these must be set before this dialog opens.
        ImageLoader.display((CircleImageView) dialog.findViewById(R.id.img_user_head),
                UserAccountManager.getInstance().headImgUrl, R.drawable.touristor_icon);
        ((TextView) dialog.findViewById(R.id.tv_user_flash)).setText(
                UserAccountManager.getInstance().tmpGoldCoinBalance + " 金币");
        ((TextView) dialog.findViewById(R.id.tv_user_balance)).setText(
                UserAccountManager.getInstance().tmpCashBalance + " 现金");

        dialog.show();
    }

    /**
     * Show bind confirmation dialog for phone or wechat
     */
    public static void showBindDialog(final Context context, final String type) {
        // Shows only the target account. On confirm it binds by phone when type is exactly
        // "phone"; any other value, null included, takes the WeChat path.
        final Dialog dialog = new Dialog(context, R.style.BaseDialog);
        dialog.setContentView(R.layout.travel_check_dialog2);

        ((TextView) dialog.findViewById(R.id.tv_user_name)).setText(
                UserAccountManager.getInstance().displayName);
        ImageLoader.display((CircleImageView) dialog.findViewById(R.id.img_user_head),
                UserAccountManager.getInstance().headImgUrl, R.drawable.touristor_icon);
        ((TextView) dialog.findViewById(R.id.tv_user_flash)).setText(
                UserAccountManager.getInstance().tmpGoldCoinBalance + " 金币");
        ((TextView) dialog.findViewById(R.id.tv_user_balance)).setText(
                UserAccountManager.getInstance().tmpCashBalance + " 现金");

        dialog.findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if ("phone".equals(type)) {
                    bindPhoneAccount();
                } else {
                    bindWeChatAccount();
                }
            }
        });

        dialog.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports false to the callback stored by the last showCheckDialogWithCallback
                // call, which may be null or may belong to an earlier caller if this dialog was
                // opened directly.
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Bind WeChat account
     */
    private static void bindWeChatAccount() {
        HashMap<String, String> params = new HashMap<>();
        // Bind WeChat with unionid
        params.put("unionid", UserAccountManager.getInstance().wechatUnionId);

        RetrofitHttpManager
                .post("https://api.example/user/login/tourists_bind_wechat_submit")
                .params(params)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Logger.log(TAG, " bindWeChatAccount onError e=" + e.getMessage());
                        // A network failure shows a toast and reports false, while a non-1 code
                        // below reports false with no toast.
                        ToastUtil.showToast(AppContext.getContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG);
                        if (resultCallback != null) {
                            resultCallback.onResult(false);
                        }
                    }

                    @Override
                    public void onSuccess(String result) {
                        Logger.log(TAG, " bindWeChatAccount onSuccess result=" + result);
                        // The callback is told true only after the new yid and account are saved.
                        try {
                            JSONObject json = new JSONObject(result);
                            // The "data" object is read before "code". If it is missing, the
                            // exception goes to the catch below, which reports false.
                            JSONObject dataObj = json.getJSONObject("data");
                            int code = json.getInt("code");
                            // Only code 1 counts as success; any other value reports false without
                            // changing stored state.
                            if (code == 1) {
                                String yid = dataObj.getString("yid");
                                // setYid below adds the same cookie again.
                                CookieUtils.addCookie("yid", yid);
                                String username = dataObj.optString("user_name");
                                // A missing user_id throws here, after the yid cookie has been
                                // added but before setYid and saveAccount run, and the catch then
                                // reports false. A missing user_name becomes an empty string
                                // through optString.
                                String userid = dataObj.getString("user_id");
                                // setYid, saveAccount and updateUserInfo run in this order before
                                // the success toast and refreshUser.
                                UserAccountManager.getInstance().setYid(yid);
                                UserAccountManager.getInstance().saveAccount(yid, username, userid);
                                UserAccountManager.getInstance().updateUserInfo();
                                ToastUtil.showToast(AppContext.getContext(), "切换成功", Toast.LENGTH_LONG);
                                refreshUser();
                                if (resultCallback != null) {
                                    resultCallback.onResult(true);
                                }
                            } else {
                                if (resultCallback != null) {
                                    resultCallback.onResult(false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (resultCallback != null) {
                                resultCallback.onResult(false);
                            }
                        }
                    }
                });
    }

    /**
     * Bind phone account
     */
    private static void bindPhoneAccount() {
        HashMap<String, String> params = new HashMap<>();
        // Bind phone with phone number
        params.put("phone_number", UserAccountManager.getInstance().tmpPhoneNumber);

        // Response handling mirrors bindWeChatAccount, except that no cookie is added before
        // setYid.
        RetrofitHttpManager
                .post("https://api.example/user/login/tourists_bind_phone_submit")
                .params(params)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Logger.log(TAG, "bindPhoneAccount onError e=" + e.getMessage());
                        ToastUtil.showToast(AppContext.getContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG);
                        if (resultCallback != null) {
                            resultCallback.onResult(false);
                        }
                    }

                    @Override
                    public void onSuccess(String result) {
                        Logger.log(TAG, " bindPhoneAccount onSuccess result=" + result);
                        try {
                            JSONObject json = new JSONObject(result);
                            // "data" is read before "code". A response without it ends in the
                            // catch, which reports false.
                            JSONObject dataObj = json.getJSONObject("data");
                            int code = json.getInt("code");
                            if (code == 1) {
                                // setYid adds yid as a cookie, as on the WeChat bind.
                                String yid = dataObj.getString("yid");
                                String username = dataObj.optString("user_name");
                                // Every field is read before setYid, so a missing yid or user_id
                                // leaves stored state unchanged and reports false.
                                String userid = dataObj.getString("user_id");
                                UserAccountManager.getInstance().setYid(yid);
                                UserAccountManager.getInstance().saveAccount(yid, username, userid);
                                UserAccountManager.getInstance().updateUserInfo();
                                ToastUtil.showToast(AppContext.getContext(), "切换成功", Toast.LENGTH_LONG);
                                refreshUser();
                                if (resultCallback != null) {
                                    resultCallback.onResult(true);
                                }
                            } else {
                                if (resultCallback != null) {
                                    resultCallback.onResult(false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (resultCallback != null) {
                                resultCallback.onResult(false);
                            }
                        }
                    }
                });
    }

    private static void refreshUser() {
        // Called after each successful bind, before the callback hears true, and passes the flags
        // true, false, true to the account listeners.
        UserAccountManager.getInstance().notifyAccountListeners(true, false, true);
    }
}
