/*
 * Keeps the signed-in user's identity, balances and profile for the whole app, and drives the
 * login, account-binding and reward calls against the account server. A lazily built singleton
 * loads yid, user name and user id from PrefsStore and puts the yid into a cookie. Each login
 * request parses the JSON reply and stores the returned yid through setYid and saveAccount. On
 * success it calls onLoginSuccess, which starts updateUserInfo to fill balances, profile and
 * feature flags. Many identity and balance fields are static, so all callers share one state.
 * Listeners added through addAccountListener are told of state or info changes on the main thread.
 */
package app.clean;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tongdun.android.shell.FMAgent;

import com.melneza.retrofithttp.CookieUtils;
import com.melneza.retrofithttp.RetrofitHttpManager;
import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;
import com.melneza.retrofithttp.request.PostRequest;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.box.account.BindingPhoneActivity;
import com.video.xch.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first getInstance call runs the constructor, which reads AppContext.getContext() and the
 * stored account, so the manager starts with whatever those return at that moment.
 */
public class UserAccountManager {
    private static final String TAG = UserAccountManager.class.getSimpleName();

    private static volatile UserAccountManager instance = null;
    /**
     * This zero-length array serves only as the monitor for the second, locked null check in
     * getInstance.
     */
    private static final byte[] instanceLock = new byte[0];

    /**
     * autoLogin sets this, and the replies of both autoLogin and touristsLogin read it, so a later
     * autoLogin call replaces the callback that touristsLogin will report to.
     */
    private LoginCallback loginCallback;
    /**
     * Taken once in the constructor and used to load the error_unknown string; several error paths
     * check it for null first.
     */
    private Context context = null;

    /**
     * Starts as a sentinel. The constructor then replaces it with the stored value, or with
     * "yid_read_failed" as the fallback. isLoggedIn treats both sentinels, "yid_logout" and an
     * empty string as logged out.
     */
    private static String yid = "yid_not_init";
    private static String userName = "";
    private static String userId = "";
    private static String createTime = "";

    /**
     * These are filled by optDouble. With org.json that yields NaN when a key is absent, and NaN
     * is stored as is.
     */
    private static double cashBalance = 0;
    private static double normalBalance = 0;
    private static double cashCouponBalance = 0;
    private static String alipayAccount = "";
    /**
     * Defaults to true, and goes back to true on logout and whenever has_password is absent from
     * an info reply.
     */
    private static boolean hasPassword = true;
    /**
     * updateUserInfo writes this from the user_info "type" value, and logout empties it.
     */
    private static String sessionToken = "";

    public String unionId;
    public String qq = "";
    private String gender;
    private String birthDay;

    /**
     * Set only by updateUserInfo from extract_cash_upper_limit, and read through
     * getExtractCashUpperLimit.
     */
    private double extractCashUpperLimit;

    /**
     * Initial values hold until the first successful updateUserInfo, which replaces them with 0
     * when the keys are absent; the time starts at 300000 ms, that is 300 seconds.
     */
    public static int touristsPopGold = 30000;
    public static int touristsPopTimeMillis = 300000;
    /**
     * touristsLogin sets this to true, and every successful updateUserInfo replaces it with
     * is_tourists, which counts as false when absent.
     */
    public static boolean isTourists = false;

    public String extractCashType;
    public String noviceExtractStatus;
    public int imageVerifyShow;
    public int userExceptionShow;

    /**
     * updateUserInfo treats an absent risk_status as true.
     */
    public boolean riskStatus;

    /**
     * Drops the temporary fields that the tourist-bind replies with code 8888 fill in. Both bind
     * paths call this when the check dialog reports, whatever its result. normalBalance, which
     * those replies also overwrite, is left as it is.
     */
    public void clearUserData(){
        headImgUrl = null;
        displayName = null;
        tmpCashBalance = 0;
        tmpGoldCoinBalance = 0;
        wechatUnionId = null;
        tmpPhoneNumber = null;
    }

    /**
     * Instance fields, unlike the static balances above. updateUserInfo refreshes them, and the
     * bind replies can overwrite goldCoinBalance.
     */
    private long goldCoinBalance = 0;
    private long diamondBalance = 0;
    private long cashTicket = 0;
    private long vipCashTicket = 0;
    public String cashExchangeInfo = "";

    private static String wechatOpenId = "";
    private static String realName = "";
    private static String phoneNumber = "";
    /**
     * Static, so it turns false once per process after the first successful updateUserInfo;
     * TouristBindHelper.saveCheckTime therefore runs at most once per process.
     */
    private static boolean firstUpdate = true;

    private String idCard;
    private String shareWebUrl = "";

    public boolean cashExchange = false;
    /**
     * Starts at 100000, but updateUserInfo reads it with optLong, so an absent gold_coin_rate sets
     * it to 0.
     */
    public long goldCoinRate = 100000;

    /**
     * These public fields hold the temporary account from a bind reply with code 8888. The check
     * dialog is shown only when displayName ends up non-empty, and clearUserData empties them
     * again.
     */
    public String displayName;
    public String headImgUrl;
    public double tmpCashBalance;
    public long tmpGoldCoinBalance;
    public String wechatNickname;
    public String wechatUnionId;
    public String tmpPhoneNumber;
    private int dayAge = 0;
    private String tributeBucket = "";

    /**
     * Login replies fill these first, and updateUserInfo then refines them with a fallback to the
     * WeChat nickname and head image; nickName can end up null.
     */
    private String nickName;
    private String avatarImage = "";

    /**
     * Stays "-1" until an info reply arrives. The reply key is the camel-case "readTimePlan", and
     * optString gives "" when it is absent.
     */
    public String readTimePlan = "-1";
    /**
     * Each flag is on only when its reply value equals 1 and an absent key counts as 1; for
     * example 0 turns it off.
     */
    public boolean feedRecommend = true;
    public boolean smallVideoRecommend = true;
    /**
     * onLoginSuccess sets this to true.
     */
    public boolean adRewardPending = false;

    /**
     * True from the start of updateUserInfo until its reply or error arrives; a reply that fails
     * to parse also clears it.
     */
    private boolean isUpdating = false;
    public boolean userInfoLoaded = false;

    /**
     * Once true, autoLoginIfNeeded does nothing. touristsLogin sets it at once, and autoLogin sets
     * it when a reply's code and message parse.
     */
    public boolean touristsLoginDone = false;
    /**
     * getAndSet in autoLogin lets only one auto-login request be in flight; both the error and the
     * reply handler release it.
     */
    private AtomicBoolean autoLoginRunning = new AtomicBoolean(false);

    /**
     * Changed and iterated only inside runnables posted to mainHandler, and also under its own
     * lock.
     */
    private final List<UserAccountManager.AccountListener> accountListeners = new ArrayList<>();
    /**
     * Bound to the main looper, so listener changes and notifications run on the main thread in
     * the order they were posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * bindPhone and bindWechat share this field. A second bind call made before the first reply
     * arrives replaces it, and the first reply is then delivered to the newer callback.
     */
    private BindCallback bindCallback;

    /**
     * Loads the persisted identity into the static fields, so a new process resumes the last saved
     * account without any request.
     */
    private UserAccountManager() {
        context = AppContext.getContext();

        yid = PrefsStore.getString("file_user_account_data",
                "key_user_account_yid",
                "yid_read_failed");

        userName = PrefsStore.getString("file_user_account_data",
                "key_user_account_uname", "");

        userId = PrefsStore.getString("file_user_account_data",
                "key_user_account_uid", "");
        // The stored yid, or its fallback sentinel, goes into the cookie before any request is
        // made, so requests from this point carry it.
        CookieUtils.addCookie("yid", yid);
    }

    public String getShareWebUrl() {
        return shareWebUrl;
    }

    /**
     * Double-checked lazy singleton; the volatile instance field publishes it fully built.
     */
    public static UserAccountManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new UserAccountManager();
                }
            }
        }
        return instance;
    }

    public void setSessionToken(String sessionToken) {
        UserAccountManager.sessionToken = sessionToken;
    }

    /**
     * Persists first and then mirrors into the statics. The cookie is not touched here, so callers
     * run setYid before this. The WeChat login paths pass nickName as the user name.
     */
    public void saveAccount(String yid, String user_name, String userid) {

        PrefsStore.putString("file_user_account_data", "key_user_account_yid", yid);
        PrefsStore.putString("file_user_account_data", "key_user_account_uname", user_name);
        PrefsStore.putString("file_user_account_data", "key_user_account_uid", userid);

        UserAccountManager.yid = yid;
        UserAccountManager.userId = userid;
        UserAccountManager.userName = user_name;
    }

    /**
     * Removes only the persisted keys; the static fields keep their values until logout resets
     * them.
     */
    public void clearAccountStorage() {
        PrefsStore.remove("file_user_account_data", "key_user_account_yid");
        PrefsStore.remove("file_user_account_data", "key_user_account_uname");
        PrefsStore.remove("file_user_account_data", "key_user_account_uid");
    }

    /**
     * onSuccess carries the server message plus answer_desc and answer_url, each "" when absent.
     * onError carries the server code, or -1 with the error_unknown text when the request or
     * parsing fails.
     */
    public interface TouristsLoginCallback {
        void onSuccess(String desc, String answerDesc, String answerUrl);

        void onError(int code, String msg);
    }

    /**
     * Posts to the tourist phone-bind endpoint. The password value is sent as both password and
     * sms_validate_code. The reply leads to one of three outcomes: code 8888, code 1, or any other
     * code.
     */
    public void loginByTourists(String phone_num, String password, final UserAccountManager.TouristsLoginCallback callback) {
        Logger.d(UserAccountManager.TAG, "loginByTourists phone_num=" + phone_num);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone_number", phone_num);
        params.put("password", password);
        params.put("sms_validate_code", password);

        try {
            // Uses the cached black box when it is present; otherwise it asks FMAgent.onEvent for
            // a fresh token.
            String blackBoxToken = "";
            if (TextUtils.isEmpty(BlackBoxStore.blackBox)) {
                blackBoxToken = FMAgent.onEvent(AppContext.getContext());
            } else {
                blackBoxToken = BlackBoxStore.blackBox;
            }
            Logger.d("black_box", blackBoxToken);
            // If getting the token throws, the empty catch below skips this put, and the request
            // is still sent without black_box.
            params.put("black_box", blackBoxToken);
        } catch (Exception e) {
        }

        PostRequest postRequest = RetrofitHttpManager.post("https://api.server.example/user/login/tourists_bind_phone")
                .params(params);
        // Each reply passes through handleResponse, which first hands the raw result to the base
        // callback's onSuccess.
        postRequest.execute(new TongdunInitCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                Logger.d(UserAccountManager.TAG, " loginByTourists e=" + e.getMessage());
                // Network failures reach the caller as code -1 with the localized unknown-error
                // text, and only while a context exists.
                if (callback != null && context != null) {
                    callback.onError(-1, context.getString(R.string.error_unknown));
                }
            }

            public void handleResponse(String result) {
                super.onSuccess(result);
                try {
                    Logger.d(UserAccountManager.TAG, " loginByTourists onSuccess result=" + result);
                    JSONObject object = new JSONObject(result);
                    // getInt and getString throw when code or message is absent; the catch below
                    // then reports -1 with error_unknown.
                    int code = object.getInt("code");
                    String desc = object.getString("message");

                    // An error code without "data" is still reported with the server message.
                    JSONObject data = object.optJSONObject("data");
                    // Code 8888 carries a "user" object for the account and an optional "user_tmp"
                    // object whose values fill the public temporary fields for the check dialog.
                    if (code == 8888) {
                        JSONObject user = data.optJSONObject("user");
                        String yid = user.getString("yid");
                        setYid(yid);
                        // The nick_name and _id keys of the user object are stored as userName and
                        // userId.
                        userName = user.optString("nick_name");
                        userId = user.optString("_id");

                        JSONObject user_tmp = data.optJSONObject("user_tmp");
                        if (user_tmp != null) {
                            tmpCashBalance = user_tmp.optDouble("cash_balance");
                            // This writes the static normalBalance shared with updateUserInfo, not
                            // a temporary field.
                            normalBalance = user_tmp.optDouble("normal_balance");
                            tmpGoldCoinBalance = user_tmp.optLong("gold_coin_balance");
                            displayName = user_tmp.optString("nick_name");
                            headImgUrl = user_tmp.optString("headimgurl");
                            String headUrl = user_tmp.optString("wechat_headimgurl");
                            // The head image falls back to wechat_headimgurl. For example, with
                            // headimgurl "" and wechat_headimgurl "u", the result is "u"; with
                            // both empty it is null.
                            if (StringUtils.isEmpty(headImgUrl)) {
                                headImgUrl = StringUtils.isNotEmpty(headUrl) ? headUrl : null;
                            }
                            wechatNickname = user_tmp.optString("wechat_nickname");
                            // displayName tries nick_name, then wechat_nickname, then
                            // phone_number. With all three empty it ends as "" from the phone
                            // value, and the dialog below is skipped.
                            if (StringUtils.isEmpty(displayName)) {
                                displayName = StringUtils.isNotEmpty(wechatNickname) ? wechatNickname : null;
                            }
                            tmpPhoneNumber = user_tmp.optString("phone_number");
                            if (StringUtils.isEmpty(displayName)) {
                                displayName = tmpPhoneNumber;
                            }
                            wechatUnionId = user_tmp.optString("wechat_unionid");
                        }
                        // This persists the account, but on this path neither onLoginSuccess runs
                        // nor are listeners notified.
                        saveAccount(yid, userName, userId);
                        if (callback != null) {
                            String answerDesc = data.optString("answer_desc", "");
                            String answerUrl = data.optString("answer_url", "");
                            callback.onSuccess(desc, answerDesc, answerUrl);
                        }
                        // As on the WeChat path: the check dialog compares the two accounts.
                        if (!TextUtils.isEmpty(displayName)) {
                            // The dialog opens on whatever activity ActivityTracker reports as
                            // top, and the temporary fields are cleared whether or not the login
                            // inside it succeeded.
                            TouristBindHelper.showCheckDialogWithCallback(ActivityTracker.getInstance().getTopActivity(), "phone", new TouristBindHelper.LoginResultCallback() {
                                @Override
                                public void onResult(boolean loginSuccess) {
                                    clearUserData();
                                }
                            });
                        }
                    } else if (code == 1) {
                        String yid = data.getString("yid");
                        setYid(yid);
                        userName = data.optString("user_name");
                        userId = data.getString("user_id");
                        saveAccount(yid, userName, userId);
                        if (callback != null) {
                            String answerDesc = data.optString("answer_desc", "");
                            String answerUrl = data.optString("answer_url", "");
                            callback.onSuccess(desc, answerDesc, answerUrl);
                        }

                        // 通知帐号状态变更（已登录），不通知信息更新（需要更新）
                        notifyAccountListeners(true, false, true);

                        // This starts updateUserInfo, whose reply later tells listeners that the
                        // account info changed.
                        onLoginSuccess();
                        String noviceCash = data.optString("novice_cash");
                        // novice_cash is "" when absent and is passed on unchanged together with
                        // the top activity.
                        LoginNavigator.handleNoviceCash(ActivityTracker.getInstance().getTopActivity(), noviceCash);
                    } else {
                        // Any other code is passed to the caller as is, with the server message.
                        if (callback != null) {
                            callback.onError(code, desc);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null && context != null) {
                        callback.onError(-1, context.getString(R.string.error_unknown));
                    }
                }
            }
        });
    }

    /**
     * Takes no callback, so the outcome shows only as toasts, a stats report and, for code 8888,
     * the check dialog.
     */
    public void loginWithWechatByTourists(String wechat_code, final Context context) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("wechat_code", wechat_code);
        PostRequest postRequest = RetrofitHttpManager.post("https://api.server.example/user/login/tourists_bind_wechat")
                .params(params);
        postRequest.execute(new TongdunInitCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);

                // A failed request is reported to stats under the same event name as the replies,
                // with code "-1" and the exception message.
                HashMap<String, String> params = new HashMap<>();
                params.put("code", "-1");
                params.put("msg", e.getMessage());

                AdStatsReporter.report("tourists_bind_wechat", params);

                Logger.d(UserAccountManager.TAG, "loginWithWechatByTourists onError e=" + e.getMessage());
                // The toast text comes from the manager's own context field, not from the context
                // argument.
                Toast.makeText(AppContext.getContext(), UserAccountManager.this.context.getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
            }

            public void handleResponse(String result) {
                super.onSuccess(result);

                Logger.d(UserAccountManager.TAG, "loginWithWechatByTourists onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String yid = "";
                    int code = jsonObject.optInt("code");
                    HashMap<String, String> statParams = new HashMap<>();
                    // Every reply that parses is reported with its code before any branching,
                    // including -6666.
                    statParams.put("code", "" + code);
                    AdStatsReporter.report("tourists_bind_wechat", statParams);

                    String message = jsonObject.optString("message");
                    if (code == 1) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // For code 1 the yid and user_id are required; a missing one throws a
                        // JSONException, which is only logged at the end.
                        yid = data.getString("yid");
                        setYid(yid);
                        userId = data.getString("user_id");
                        nickName = data.optString("nickname");
                        avatarImage = data.optString("headimgurl");

                        // nickName is saved under the user-name key, so the stored user name is
                        // the WeChat nickname.
                        saveAccount(yid, nickName, userId);
                        Toast.makeText(AppContext.getContext(), "登录成功", Toast.LENGTH_SHORT).show();
                        /**
                         * 登录成功以后，需要更新用户的信息
                         */
                        onLoginSuccess();
                        String noviceCash = data.optString("novice_cash");
                        LoginNavigator.handleNoviceCash(ActivityTracker.getInstance().getTopActivity(), noviceCash);
                    } else if (code == 8888) {
                        Logger.d("loginWithWechatByTourists", "code ");
                        JSONObject data = jsonObject.optJSONObject("data");
                        JSONObject user = data.optJSONObject("user");
                        // Unlike code 1, this path reads with optString, so a missing yid gives ""
                        // and setYid("") leaves the user logged out.
                        yid = user.optString("yid");
                        setYid(yid);
                        userId = user.optString("_id");
                        nickName = user.optString("nick_name");
                        avatarImage = user.optString("headimgurl");

                        JSONObject user_tmp = data.optJSONObject("user_tmp");
                        if (user_tmp != null) {
                            tmpCashBalance = user_tmp.optDouble("cash_balance");
                            normalBalance = user_tmp.optDouble("normal_balance");
                            tmpGoldCoinBalance = user_tmp.optLong("gold_coin_balance");
                            // This local variable shadows the field and is copied to it after the
                            // fallback. The fallback is the same as in loginByTourists: when both
                            // URLs are empty the value is null.
                            String headImgUrl = user_tmp.optString("headimgurl");
                            String wechatHdUrl = user_tmp.optString("wechat_headimgurl");
                            if (StringUtils.isEmpty(headImgUrl)) {
                                headImgUrl = StringUtils.isNotEmpty(wechatHdUrl) ? wechatHdUrl : null;
                            }
                            UserAccountManager.this.headImgUrl = headImgUrl;
                            displayName = user_tmp.optString("nick_name");
                            wechatNickname = user_tmp.optString("wechat_nickname");
                            if (StringUtils.isEmpty(displayName)) {
                                displayName = StringUtils.isNotEmpty(wechatNickname) ? wechatNickname : null;
                            }
                            tmpPhoneNumber = user_tmp.optString("phone_number");
                            if (StringUtils.isEmpty(displayName)) {
                                displayName = tmpPhoneNumber;
                            }
                            wechatUnionId = user_tmp.optString("wechat_unionid");
                        }

                        saveAccount(yid, nickName, userId);

                        // getInstance returns this same object, so this reads the displayName set
                        // just above.
                        if (!TextUtils.isEmpty(UserAccountManager.getInstance().displayName)) {
                            Activity activity = ActivityTracker.getInstance().getTopActivity();
                            TouristBindHelper.showCheckDialogWithCallback(activity, "wechat", new TouristBindHelper.LoginResultCallback() {
                                @Override
                                public void onResult(boolean loginSuccess) {
                                    UserAccountManager.getInstance().clearUserData();
                                }
                            });
                        }
                    } else if (code == -6666) {
                    } else {
                        // Code -6666 above does nothing at all; any other code shows the server
                        // message as a long toast, and only if that message is non-empty.
                        if (!TextUtils.isEmpty(message)) {
                            Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors here are only logged and the user sees nothing.
                    Logger.d("WxLogin OnFailed2", e.getMessage());
                }
            }
        });
    }

    /**
     * 登录回调
     */
    public interface LoginCallback {
        /**
         * autoLogin stores this callback, and both autoLogin and touristsLogin report to it.
         */
        void onSuccess(String desc);

        void onError(int code, String desc);
    }

    /**
     * The phone number and SMS code are posted to the SMS login endpoint. A success reply logs the
     * user in fully, while any other code or a failure goes to callback.onError.
     */
    public void loginBySms(String phone_num, String sms_validate_code, final UserAccountManager.TouristsLoginCallback callback) {
        Logger.d(UserAccountManager.TAG, "smsLogin phone_num=" + phone_num);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone_number", phone_num);
        params.put("sms_validate_code", sms_validate_code);

        try {
            String blackBoxToken = "";
            if (TextUtils.isEmpty(BlackBoxStore.blackBox)) {
                blackBoxToken = FMAgent.onEvent(AppContext.getContext());
            } else {
                blackBoxToken = BlackBoxStore.blackBox;
            }
            Logger.d("black_box", blackBoxToken);
            params.put("black_box", blackBoxToken);
        } catch (Exception e) {
            // Unlike the other black-box blocks, this one logs the failure. The request is still
            // sent without black_box.
            Logger.d(UserAccountManager.TAG, "initFMAgent error:" + e.getMessage());
        }

        PostRequest postRequest = RetrofitHttpManager.post("https://api.server.example/user/login/sms_submit")
                .params(params);
        postRequest.execute(new TongdunInitCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                Logger.d(UserAccountManager.TAG, "smsLogin onError e=" + e.getMessage());
                if (callback != null && context != null) {
                    callback.onError(-1, context.getString(R.string.error_unknown));
                }
            }

            public void handleResponse(String result) {
                super.onSuccess(result);
                try {
                    Logger.d(UserAccountManager.TAG, "smsLogin onSuccess result=" + result);
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    String desc = object.getString("message");

                    if (code == 1) {
                        // getJSONObject and getString make data, yid, user_name and user_id all
                        // required; if one is missing the request counts as failed with code -1.
                        JSONObject data = object.getJSONObject("data");

                        String yid = data.getString("yid");
                        setYid(yid);
                        userName = data.getString("user_name");
                        userId = data.getString("user_id");

                        saveAccount(yid, userName, userId);
                        if (callback != null) {
                            String answerDesc = data.optString("answer_desc", "");
                            String answerUrl = data.optString("answer_url", "");
                            callback.onSuccess(desc, answerDesc, answerUrl);
                        }

                        // Here the update request starts before listeners are told of the state
                        // change.
                        onLoginSuccess();
                        // 通知帐号状态变更（已登录），不通知信息更新（需要更新）
                        notifyAccountListeners(true, false, true);

                        String noviceCash = data.optString("novice_cash");
                        LoginNavigator.handleNoviceCash(ActivityTracker.getInstance().getTopActivity(), noviceCash);
                    } else {
                        if (callback != null) {
                            callback.onError(code, desc);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(-1, context.getString(R.string.error_unknown));
                    }
                }
            }
        });
    }

    /**
     * Returns the same field as getGoldCoinCount.
     */
    public long getGoldCoinBalance() {
        return goldCoinBalance;
    }

    /**
     * For example, "yid_logout" gives false, "" gives false, and any other non-empty value gives
     * true.
     */
    public boolean isLoggedIn() {
        if (TextUtils.equals("yid_not_init", yid)) {
            return false;
        }
        if (TextUtils.equals("yid_read_failed", yid)) {
            return false;
        }
        if (TextUtils.equals("yid_logout", yid)) {
            return false;
        }
        return !StringUtils.isEmpty(yid);
    }

    /**
     * True only when an open id was stored and no phone number was, so an account that has both
     * counts as a phone login.
     */
    public boolean isLoggedInByWeChat() {
        Logger.d("isUserLoginByWeChat", phoneNumber + "   " + StringUtils.isEmpty(phoneNumber));
        return StringUtils.isNotEmpty(wechatOpenId) && StringUtils.isEmpty(phoneNumber);
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getIsTouristsText() {
        // Gives "true" or "false" from the static tourist flag.
        return isTourists + "";
    }

    /**
     * Each successful login goes through here. It marks a reward as pending, refreshes
     * AdRewardManager with no callback, and starts a full user-info refresh.
     */
    private void onLoginSuccess() {
        adRewardPending = true;
        AdRewardManager.refresh(null);
        updateUserInfo();
    }

    /**
     * Passes user id, a gender code and the creation time to the ad SDK. Any failure is swallowed.
     */
    private void reportUserInfoToAd() {
        try {
            JSONObject jo = new JSONObject();
            Logger.d("bobge", "gender=" + gender);
            String genderCode = "0";
            // Gender maps as "male" to "1", "female" to "2", and anything else, including empty,
            // to "0".
            if ("male".equals(gender)) {
                genderCode = "1";
            } else if ("female".equals(gender)) {
                genderCode = "2";
            }
            jo.put("user_id", userId);
            jo.put("gender", genderCode);
            jo.put("create_time", createTime);
            AdTool.getAdTool().getAdxManager().setUserInfo(jo.toString());
        } catch (Exception e) {
        }
    }

    private void logout(boolean refreshPage, int actionBarType, int mode) {
        // setYid("") makes isLoggedIn false and re-adds an empty yid cookie. The removeCookie call
        // below must stay after it, or the cookie would remain.
        setYid("");
        userName = "";
        userId = "";

        cashBalance = 0;
        normalBalance = 0;
        goldCoinBalance = 0;
        avatarImage = "";
        alipayAccount = "";
        wechatOpenId = "";
        realName = "";
        phoneNumber = "";
        hasPassword = true;
        extractCashType = "";
        qq = "";
        setSessionToken("");
        SessionCleaner.clear();

        CookieUtils.removeCookie("yid");

        // The stored account is wiped only when refreshPage is true. Otherwise the constructor of
        // a later process would load the old yid again.
        if (refreshPage) {
            clearAccountStorage();
        }

        // Listeners get accountStateChange only. updateAccountInfo is not called here.
        notifyAccountListeners(true, false, true);
    }

    public void logoutAndRefresh(boolean refreshPage) {
        // Both actionBarType and mode are passed as -1.
        logout(refreshPage, -1, -1);
    }

    public void updateUserInfo() {
        updateUserInfo(null);
    }

    public interface UserInfoCallback {
        void onUpdated(boolean success);
    }

    /**
     * Posts the current yid to the info endpoint and, on code 1, copies the reply into the fields.
     * It then persists the account, tells listeners that the info changed, and reports true to the
     * callback. A request error or a code other than 1 reports false.
     */
    public void updateUserInfo(final UserInfoCallback callback) {
        isUpdating = true;
        HashMap<String, String> params = new HashMap<String, String>();

        // yid is static, so reading it through getInstance gives the same value as reading it
        // directly.
        params.put("yid", UserAccountManager.getInstance().yid);
        Logger.d(UserAccountManager.TAG, "updateUserInfo yid=" + UserAccountManager.getInstance().yid);

        PostRequest postRequest = RetrofitHttpManager.post("https://api.server.example/user/behaviors/info")
                .params(params);
        postRequest.execute(new TongdunInitCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                Logger.d(UserAccountManager.TAG, "smsLogin onError e=" + e.getMessage());
                isUpdating = false;
                if (callback != null) {
                    callback.onUpdated(false);
                }
            }

            public void handleResponse(String result) {
                super.onSuccess(result);
                Logger.d(UserAccountManager.TAG, "updateUserInfo onSuccess result=" + result);
                // The updating flag is cleared before the code check, so a non-1 code or a parse
                // failure still leaves it false. A non-1 code tells the callback false.
                isUpdating = false;
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    if (code == 1) {
                    } else {
                        // For any code other than 1 nothing is stored and no listener is told.
                        if (callback != null) {
                            callback.onUpdated(false);
                        }
                        return;
                    }

                    // data, user_info and user_info._id are required. If one is missing, the throw
                    // lands in the empty catch below: fields already written stay written,
                    // listeners are not told, and the callback is never called.
                    JSONObject data = object.getJSONObject("data");

                    shareWebUrl = data.optString("share_web_url");
                    cashExchangeInfo = data.optString("cash_exchange_info", "");
                    cashExchange = data.optBoolean("cash_exchange", false);
                    // An absent gold_coin_rate makes this 0, replacing the starting 100000.
                    goldCoinRate = data.optLong("gold_coin_rate");

                    JSONObject userInfoObj = data.getJSONObject("user_info");
                    dayAge = userInfoObj.optInt("day_age");
                    userId = userInfoObj.getString("_id");
                    userName = userInfoObj.optString("user_name", "");
                    unionId = userInfoObj.optString("unionid", "");
                    tributeBucket = userInfoObj.optString("tribute_bucket", "");
                    cashBalance = userInfoObj.optDouble("cash_balance");
                    normalBalance = userInfoObj.optDouble("normal_balance");
                    cashCouponBalance = userInfoObj.optDouble("cash_coupon_balance");
                    // This flag is set as soon as the balances are read, before the remaining
                    // fields are parsed.
                    userInfoLoaded = true;

                    alipayAccount = userInfoObj.optString("alipay_account", "");
                    wechatOpenId = userInfoObj.optString("wechat_open_id", "");
                    idCard = userInfoObj.optString("id_card", "");
                    realName = userInfoObj.optString("real_name", "");
                    phoneNumber = userInfoObj.optString("phone_number", "");
                    hasPassword = userInfoObj.optBoolean("has_password", true);
                    goldCoinBalance = userInfoObj.optLong("gold_coin_balance");
                    diamondBalance = userInfoObj.optLong("diamond_balance");
                    vipCashTicket = userInfoObj.optLong("vip_cash_ticket");
                    cashTicket = userInfoObj.optLong("cash_ticket");
                    qq = userInfoObj.optString("qq");
                    nickName = userInfoObj.optString("nick_name");
                    avatarImage = userInfoObj.optString("avatar_image");
                    riskStatus = userInfoObj.optBoolean("risk_status", true);
                    wechatNickname = userInfoObj.optString("wechat_nickname");

                    createTime = userInfoObj.optString("create_time");

                    // 昵称、头像为空时使用微信的昵称、头像
                    if (StringUtils.isEmpty(nickName)) {
                        // If nick_name and wechat_nickname are both empty, nickName becomes null
                        // rather than "".
                        nickName = StringUtils.isNotEmpty(wechatNickname) ? wechatNickname : null;
                    }

                    String wechatHdImgUrl = userInfoObj.optString("wechat_headimgurl");
                    if (StringUtils.isEmpty(avatarImage)) {
                        avatarImage = StringUtils.isNotEmpty(wechatHdImgUrl) ? wechatHdImgUrl : null;
                    }

                    isTourists = userInfoObj.optBoolean("is_tourists", false);

                    gender = userInfoObj.optString("gender");
                    birthDay = userInfoObj.optString("birth_day");
                    readTimePlan = userInfoObj.optString("readTimePlan");

                    extractCashUpperLimit = userInfoObj.optDouble("extract_cash_upper_limit");
                    // extract_cash_type, image_verify_show and user_exception_show are read from
                    // data, not from user_info.
                    extractCashType = data.optString("extract_cash_type");
                    noviceExtractStatus = userInfoObj.optString("novice_extract_status");
                    imageVerifyShow = data.optInt("image_verify_show");
                    userExceptionShow = data.optInt("user_exception_show");

                    touristsPopGold = data.optInt("tourists_pop_gold", 0);
                    // tourists_pop_time arrives in seconds. For example, 300 becomes 300000 ms,
                    // and an absent key gives 0.
                    touristsPopTimeMillis = data.optInt("tourists_pop_time", 0) * 1000;
                    smallVideoRecommend = (data.optInt("small_video_recommend", 1) == 1) ? true : false;
                    feedRecommend = (data.optInt("feed_recommend", 1) == 1) ? true : false;

                    reportUserInfoToAd();
                    Logger.d("updateUserInfo:--", "nick_name=" + nickName + ";birth_day=" + birthDay + ";gender=" + gender + ";" +
                            "avatar_image=" + avatarImage);
                    // 重新再保存一遍
                    saveAccount(yid, userName, userId);
                    // 保存游客标志
                    PrefsStore.putBoolean("file_user_account_data",
                            "key_user_account_is_tourists", isTourists);
                    // The session token is set from user_info "type", or to "" when that key is
                    // absent.
                    setSessionToken(userInfoObj.optString("type", ""));

                    // 通知帐号信息更新
                    notifyAccountListeners(false, true, true);

                    //获取用户信息成功，通知回调
                    if (callback != null) {
                        callback.onUpdated(true);
                    }

                    // This runs after the callback, and only on the first successful update in the
                    // process.
                    if (firstUpdate) {
                        firstUpdate = false;
                        if (isTourists) {
                            TouristBindHelper.saveCheckTime();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Updates the static yid and the cookie at once but not the stored copy; callers follow it
     * with saveAccount when the yid must survive a restart.
     */
    public void setYid(String yid) {
        UserAccountManager.yid = yid;
        CookieUtils.addCookie("yid", yid);
        Logger.d(UserAccountManager.TAG, "setYID  yid=" + UserAccountManager.yid);
    }

    /**
     * A plain WeChat login with no callback. On code 1 the nickname and head image are required
     * here, and a missing one ends in the JSONException catch, so no toast is shown.
     */
    public void loginWithWeChat(String wechat_code, final Context context) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("wechat_code", wechat_code);
        PostRequest postRequest = RetrofitHttpManager.post("https://api.server.example/user/login/wechat_submit")
                .params(params);
        postRequest.execute(new TongdunInitCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                HashMap<String, String> params = new HashMap<>();
                params.put("code", "-1");
                params.put("msg", e.getMessage());
                // Failures and every parsed reply go to stats under "wechat_login", failures with
                // code "-1".
                AdStatsReporter.report("wechat_login", params);

                Logger.d(UserAccountManager.TAG, "loginWithWeChat onError e=" + e.getMessage());
            }

            public void handleResponse(String result) {
                super.onSuccess(result);
                Logger.d(UserAccountManager.TAG, "loginWithWeChat onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String yid = "";
                    int code = jsonObject.optInt("code");
                    HashMap<String, String> map = new HashMap<>();
                    map.put("code", "" + code);
                    AdStatsReporter.report("wechat_login", map);
                    String message = jsonObject.optString("message");
                    if (code == 1) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        yid = data.getString("yid");
                        setYid(yid);
                        userId = data.getString("user_id");
                        nickName = data.getString("nickname");
                        avatarImage = data.getString("headimgurl");
                        saveAccount(yid, nickName, userId);
                        //登录成功
                        Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
                        //微信登录成功以后，需要更新用户信息
                        notifyAccountListeners(true, false, true);
                        // On this path listeners hear of the state change before the info refresh
                        // starts.
                        onLoginSuccess();
                        String noviceCash = data.optString("novice_cash");
                        LoginNavigator.handleNoviceCash(ActivityTracker.getInstance().getTopActivity(), noviceCash);
                    } else if (code == -6666) {
                    } else {
                        // Code -6666 is ignored; any other code shows the server message, if there
                        // is one.
                        if (!TextUtils.isEmpty(message)) {
                            Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 绑定手机、微信的回调接口
    public interface BindCallback {
        void onBindResult(String code);

        void onBindFailed(String code, String message);
    }

    /**
     * These public fields hold the figures from the last bind reply: amount and the phone-side
     * account from phone_user.
     */
    public double amount;
    public String phoneUserNumber;
    public String phoneAvatarImage;
    public double phoneCashBalance;
    public String phoneNickName;
    public long phoneGoldCoinBalance;

    /**
     * Posts the current yid, phone number, SMS code and binding type to the phone-binding
     * endpoint. On code 1 it reports "1" or "2" through onBindResult; any other code goes to
     * onBindFailed with the server code and message.
     */
    public void bindPhone(String phoneNumber, String code, final String bindingType, final BindCallback callback) {
        this.bindCallback = callback;
        HashMap<String, String> params = new HashMap<>();
        params.put("yid", UserAccountManager.getInstance().getYid());
        params.put("phone_number", phoneNumber);
        params.put("sms_validate_code", code);
        params.put("binding_type", bindingType);

        try {
            String blackBoxToken = "";
            if (TextUtils.isEmpty(BlackBoxStore.blackBox)) {
                blackBoxToken = FMAgent.onEvent(AppContext.getContext());
            } else {
                blackBoxToken = BlackBoxStore.blackBox;
            }
            Logger.d("black_box", blackBoxToken);
            params.put("black_box", blackBoxToken);
        } catch (Exception e) {
        }

        PostRequest postRequest = RetrofitHttpManager.post("https://api.server.example/user/login/binding_phone_number")
                .params(params);
        postRequest.execute(new TongdunInitCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                Logger.d(UserAccountManager.TAG, "bindPhone onError e=" + e.getMessage());
                // This reads the shared field, so it reaches whichever callback the latest bind
                // call installed.
                if (bindCallback != null) {
                    bindCallback.onBindFailed("-1", context.getString(R.string.error_unknown));
                }
            }

            public void handleResponse(String result) {
                super.onSuccess(result);
                Logger.d(UserAccountManager.TAG, "bindPhone onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String message;
                    int code = jsonObject.optInt("code");
                    message = jsonObject.optString("message");
                    JSONObject data = jsonObject.optJSONObject("data");
                    // A yid in the reply is applied even when the code is not 1, as long as it is
                    // non-empty.
                    final String yid = data == null ? "" : data.optString("yid");
                    if (StringUtils.isNotEmpty(yid)) {
                        setYid(yid);
                    }
                    if (code == 1) {
                        // amount is read with optDouble, so it becomes NaN when absent.
                        UserAccountManager.this.amount = data.optDouble("amount");
                        JSONObject phoneUser = data.optJSONObject("phone_user");
                        if (phoneUser != null) {
                            UserAccountManager.this.phoneUserNumber = phoneUser.optString("phone_number");
                            UserAccountManager.this.phoneAvatarImage = phoneUser.optString("avatar_image");
                            UserAccountManager.this.phoneCashBalance = phoneUser.optDouble("cash_balance");
                            UserAccountManager.this.phoneNickName = phoneUser.optString("nick_name", "");
                            UserAccountManager.this.phoneGoldCoinBalance = phoneUser.optLong("gold_coin_balance");
                        }
                        JSONObject wechatUser = data.optJSONObject("wechat_user");
                        if (wechatUser != null) {
                            UserAccountManager.this.avatarImage = wechatUser.optString("wechat_headimgurl");
                            // wechat_nickname overwrites both userName and wechatNickname, and the
                            // account's balances come from the WeChat side.
                            UserAccountManager.this.userName = wechatUser.optString("wechat_nickname");
                            UserAccountManager.this.wechatNickname = wechatUser.optString("wechat_nickname");
                            UserAccountManager.this.cashBalance = wechatUser.optDouble("cash_balance");
                            UserAccountManager.this.goldCoinBalance = wechatUser.optLong("gold_coin_balance");
                        }

                        // Outcome for binding type "0": without phone_user the result is "1" and a
                        // refresh starts; with phone_user it is "2". For type "1": without
                        // wechat_user the result is "1" and a refresh starts. Every other case,
                        // including any other type, gives "2".
                        if (phoneUser == null && bindingType.equals("0")) {
                            bindCallback.onBindResult("1");

                            updateUserInfo();
                        } else if (bindingType.equals("0")) {
                            bindCallback.onBindResult("2");
                        } else if (wechatUser == null && bindingType.equals("1")) {
                            bindCallback.onBindResult("1");

                            updateUserInfo();
                        } else {
                            bindCallback.onBindResult("2");
                        }
                    } else {
                        // 绑定失败（返回错误信息）
                        bindCallback.onBindFailed(String.valueOf(code), message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the current yid, the stored unionId, the WeChat code and the binding type.
     * onBindResult receives the raw code for every parsed reply, and failures are then also sent
     * to onBindFailed.
     */
    public void bindWechat(String wechatCode, final String bindingType, BindCallback callback) {
        this.bindCallback = callback;
        HashMap<String, String> params = new HashMap<>();
        params.put("yid", UserAccountManager.getInstance().getYid());
        params.put("unionid", unionId);
        params.put("wechat_code", wechatCode);
        params.put("binding_type", bindingType);

        try {
            String blackBoxToken = "";
            if (TextUtils.isEmpty(BlackBoxStore.blackBox)) {
                blackBoxToken = FMAgent.onEvent(AppContext.getContext());
            } else {
                blackBoxToken = BlackBoxStore.blackBox;
            }
            Logger.d("black_box", blackBoxToken);
            params.put("black_box", blackBoxToken);
        } catch (Exception e) {
        }

        PostRequest postRequest = RetrofitHttpManager.post("https://api.server.example/user/login/binding_wechat")
                .params(params);
        postRequest.execute(new TongdunInitCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                Logger.d(UserAccountManager.TAG, "bindWechat onError e=" + e.getMessage());
                if (bindCallback != null) {
                    bindCallback.onBindFailed("-1", context.getString(R.string.error_unknown));
                }
            }

            public void handleResponse(String result) {
                super.onSuccess(result);
                Logger.d(UserAccountManager.TAG, "bindWechat onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (bindCallback != null) {
                        // The code is reported before any branching. A failed bind therefore
                        // reaches the callback twice: first as onBindResult with the code, then as
                        // onBindFailed with "-1".
                        bindCallback.onBindResult(String.valueOf(code));
                    }
                    String message = jsonObject.optString("message");

                    if (code == 1) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if ("0".equals(bindingType)) {
                            data.optString("type");

                            UserAccountManager.this.amount = data.optDouble("amount");
                            // The unionid from this reply replaces the one that updateUserInfo
                            // stored.
                            UserAccountManager.this.unionId = data.optString("unionid");
                            JSONObject phoneUser = data.optJSONObject("phone_user");
                            if (phoneUser != null) {
                                UserAccountManager.this.phoneUserNumber = phoneUser.optString("phone_number");
                                UserAccountManager.this.phoneAvatarImage = phoneUser.optString("avatar_image");
                                UserAccountManager.this.phoneCashBalance = phoneUser.optDouble("cash_balance");
                                UserAccountManager.this.normalBalance = phoneUser.optDouble("normal_balance");
                                UserAccountManager.this.phoneNickName = phoneUser.optString("nick_name");
                                UserAccountManager.this.phoneGoldCoinBalance = phoneUser.optLong("gold_coin_balance");
                            }
                            JSONObject wechatUser = data.optJSONObject("wechat_user");
                            if (wechatUser != null) {
                                // Setting the open id here makes isLoggedInByWeChat true while no
                                // phone number is stored.
                                wechatOpenId = wechatUser.optString("wechat_open_id");
                                UserAccountManager.this.avatarImage = wechatUser.optString("wechat_headimgurl");
                                UserAccountManager.this.userName = wechatUser.optString("wechat_nickname");
                                UserAccountManager.this.cashBalance = wechatUser.optDouble("cash_balance");
                                UserAccountManager.this.normalBalance = wechatUser.optDouble("normal_balance");
                                UserAccountManager.this.goldCoinBalance = wechatUser.optLong("gold_coin_balance");
                            }

                            // 手机账号和微信账号都存在时跳转到绑定手机页面
                            if (phoneUser != null && wechatUser != null) {
                                // With no top activity nothing opens, and no login step follows on
                                // this branch.
                                Activity activity = ActivityTracker.getInstance().getTopActivity();
                                if (activity != null) {
                                    Intent intent = new Intent(activity,
                                            BindingPhoneActivity.class);
                                    intent.putExtra("key_from",
                                            "bind_wechat");
                                    activity.startActivity(intent);
                                }
                            } else {
                                String yidStr = data.optString("yid");
                                if (StringUtils.isNotEmpty(yidStr)) {
                                    // The yid is applied directly instead of through setYid, and
                                    // on this branch the stored copy is not updated.
                                    CookieUtils.addCookie("yid", yidStr);
                                    yid = yidStr;
                                }
                                // onLoginSuccess runs here even when the reply carried no yid.
                                onLoginSuccess();
                            }
                        } else {
                            String yidStr = data.optString("yid");
                            // For other binding types, the user is logged in again only when a new
                            // yid comes back.
                            if (StringUtils.isNotEmpty(yidStr)) {// 返回了新的yid
                                CookieUtils.addCookie("yid", yidStr);
                                yid = yidStr;
                                onLoginSuccess();
                            }
                            // The yid key is written in all cases, so an absent yid in the reply
                            // stores "".
                            PrefsStore.putString("file_user_account_data", "key_user_account_yid", yidStr);
                        }
                    } else {
                        if ("0".equals(bindingType)) {
                            // Only binding type "0" shows the server message as a toast.
                            ToastUtil.showToast(AppContext.getContext(), message, Toast.LENGTH_SHORT);
                        }
                        if (bindCallback != null) {
                            // The failure is reported with "-1" rather than the server code; the
                            // server code has already gone to onBindResult.
                            bindCallback.onBindFailed("-1", message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public double getCashBalance() {
        return cashBalance;
    }

    public double getNormalBalance() {
        return normalBalance;
    }

    public double getCashCouponBalance() {
        return cashCouponBalance;
    }

    public boolean hasAlipayAccount() {
        // True when a non-empty Alipay account came back in the last info reply.
        return StringUtils.isNotEmpty(alipayAccount);
    }

    public String getWechatOpenId() {
        return wechatOpenId;
    }

    // 获取天数
    public int getDayAge() {
        return dayAge;
    }

    public String getAlipayAccount() {
        return alipayAccount;
    }

    public String getRealName() {
        return realName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getIdCard() {
        return idCard;
    }

    /**
     * Posts a stored yid to the auto-login endpoint. Code 1 restores the account and runs
     * onLoginSuccess. Any other code reports the error and logs out with the stored account wiped;
     * a parse failure only reports -1.
     */
    public void autoLogin(String yid, final LoginCallback callback, final int actionBarType,
                          final int mode) {

        // getAndSet returns the earlier value. If a request is already running, this call returns
        // without storing or calling its callback.
        if (autoLoginRunning.getAndSet(true)) {
            return;
        }
        autoLoginRunning.set(true);

        // The callback is stored only after the guard, so an ignored call leaves the running
        // request's callback in place.
        this.loginCallback = callback;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("yid", yid);

        PostRequest postRequest = RetrofitHttpManager.post("https://api.server.example/user/login/auto_submit")
                .params(params);
        postRequest.execute(new TongdunInitCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                // The flag is released before the callback, so a new autoLogin can start from
                // inside it.
                autoLoginRunning.set(false);

                Logger.d(UserAccountManager.TAG, "autoLogin onError e=" + e.getMessage());
                if (loginCallback != null && context != null) {
                    loginCallback.onError(-1, context.getString(R.string.error_unknown));
                }
            }

            public void handleResponse(String result) {
                super.onSuccess(result);
                // The flag is released before parsing, so a reply that fails to parse still lets
                // the next autoLogin run.
                autoLoginRunning.set(false);
                try {
                    Logger.d(UserAccountManager.TAG, "autoLogin onSuccess result=" + result);
                    JSONObject resultJson = new JSONObject(result);
                    int code = resultJson.getInt("code");
                    String desc = resultJson.getString("message");

                    // This runs only once code and message have parsed, whatever the code is.
                    touristsLoginDone = true;

                    if (code == 1) {
                        String yid = resultJson.getJSONObject("data").getString("yid");
                        userName = resultJson.getJSONObject("data").getString("user_name");
                        userId = resultJson.getJSONObject("data").getString("user_id");

                        // userName and userId are already updated above. Only a changed yid is set
                        // and saved; the same yid leaves the cookie and the stored copy as they
                        // were.
                        if (!TextUtils.equals(UserAccountManager.yid, yid)) {
                            setYid(yid);
                            saveAccount(yid, userName, userId);
                        }
                        onLoginSuccess();

                        if (loginCallback != null) {
                            loginCallback.onSuccess(desc);
                        }

                    } else {
                        if (loginCallback != null) {
                            loginCallback.onError(code, desc);
                        }

                        Logger.d("autoLogin failed", desc);

                        // Any code other than 1 wipes the stored account through logout(true,
                        // ...).
                        logout(true, actionBarType, mode);

                    }
                } catch (Exception e) {
                    if (loginCallback != null && context != null) {
                        loginCallback.onError(-1, context.getString(R.string.error_unknown));
                    }
                }
            }
        });
    }

    /**
     * Requests a new tourist account without parameters. The done flag is set before the request,
     * so autoLoginIfNeeded stays off even if this request fails.
     */
    public void touristsLogin(int settingActionBarMode, int mode) {
        touristsLoginDone = true;
        RetrofitHttpManager.post("https://api.server.example/user/login/tourists_submit")
                .execute(new TongdunInitCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        handleResponse(result);
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        Logger.d(UserAccountManager.TAG, "touristsLogin onError e=" + e.getMessage());
                    }

                    public void handleResponse(String result) {
                        super.onSuccess(result);
                        try {
                            Logger.d(UserAccountManager.TAG, "touristsLogin onSuccess result=" + result);
                            JSONObject resultJson = new JSONObject(result);
                            int code = resultJson.getInt("code");
                            String desc = resultJson.getString("message");
                            if (code == 1) {
                                String yid = resultJson.getJSONObject("data").getString("yid");
                                userName = resultJson.getJSONObject("data").getString("user_name");
                                userId = resultJson.getJSONObject("data").getString("user_id");

                                // This stays true only until the next updateUserInfo replaces it
                                // with is_tourists.
                                isTourists = true;

                                if (!TextUtils.equals(UserAccountManager.yid, yid)) {
                                    setYid(yid);
                                    saveAccount(yid, userName, userId);
                                }

                                onLoginSuccess();

                                // 通知帐号变更
                                notifyAccountListeners(true, false, true);

                                // Replies go to the callback that the last autoLogin stored, which
                                // may be null.
                                if (loginCallback != null) {
                                    loginCallback.onSuccess(desc);
                                }

                            } else {
                                if (loginCallback != null) {
                                    loginCallback.onError(code, desc);
                                }

                                Logger.d("touristsLogin failed", desc);
                            }
                        } catch (Exception e) {
                            // Parse failures are only logged; no callback is told.
                            Logger.d("touristsLogin failed", e.getMessage());
                        }
                    }
                });
    }

    public String getYid() {
        // Every read is logged with the current yid.
        Logger.d(UserAccountManager.TAG, "getYID  yid=" + yid);
        return yid;
    }

    public long getGoldCoinCount() {
        return goldCoinBalance;
    }

    public String getAvatarImage() {
        return avatarImage;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public String getNickName() {
        Logger.d("updateUserInfo--4", nickName);
        // Can return null when neither a nickname nor a WeChat nickname was found.
        return nickName;
    }

    public void autoLoginIfNeeded() {
        try {
            Logger.log("hasExcuAutoLoginMethod" + touristsLoginDone);
            // Runs autoLogin with the stored yid and no callback, unless autoLogin or
            // touristsLogin has already marked the work done.
            if (!touristsLoginDone) {
                autoLogin(getYid(), null, -1, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFullyBound() {
        // True only when both the real name and the id card from the last info reply are
        // non-empty.
        return StringUtils.isNotEmpty(getRealName()) && StringUtils.isNotEmpty(getIdCard());
    }

    public double getExtractCashUpperLimit() {
        return extractCashUpperLimit;
    }

    public interface AccountListener {
        void accountStateChange();

        void updateAccountInfo();
    }

    /**
     * The add runs later on the main thread, and a null listener is ignored. The list allows
     * duplicates, so a listener added twice is notified twice.
     */
    public void addAccountListener(final UserAccountManager.AccountListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    synchronized (accountListeners) {
                        accountListeners.add(listener);
                    }
                }
            }
        });
    }

    /**
     * Removes the first matching entry on the main thread. A listener added twice needs two
     * removals.
     */
    public void removeAccountListener(final UserAccountManager.AccountListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    synchronized (accountListeners) {
                        accountListeners.remove(listener);
                    }
                }
            }
        });
    }

    /**
     * Each flag selects one callback. For example, (true, false) calls accountStateChange only,
     * and (false, false) calls nothing.
     */
    public void notifyAccountListeners(final boolean stateChanged, final boolean infoChanged, final boolean pushMsg) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (accountListeners) {
                    // Because add and remove are posted, a listener that calls them from inside
                    // its callback changes the list only after this loop has finished.
                    for (AccountListener listener : accountListeners) {
                        if (listener != null) {
                            if (stateChanged) {
                                listener.accountStateChange();
                            }

                            if (infoChanged) {
                                listener.updateAccountInfo();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports the step reward with no parameters. Failures and parse errors are ignored, and code
     * 1 starts an info refresh so the new balance shows.
     */
    public void reportCircleStepReward() {
        RetrofitHttpManager.post("https://api.server.example/user/tasks/circle_step_reward")
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onSuccess(String result) {
                        handleResponse(result);
                    }

                    @Override
                    public void onError(ApiException e) {
                    }

                    public void handleResponse(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.optInt("code");
                            if (code == 1) {
                                updateUserInfo();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Reports an ad reward of the given type. On code 1 it starts an info refresh and passes the
     * raw reply to RewardReporter; failures are ignored.
     */
    public void reportAdReward(final String adType) {
        PostRequest postRequest = RetrofitHttpManager.post("https://api.server.example/user/tasks/ad_reward")
                .params("ad_type", adType);
        postRequest.execute(new SimpleCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(ApiException e) {
            }

            public void handleResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 1) {
                        // 获取小视频广告下一次领取金币数
                        if ("small_video_ad".equals(adType)) {
                            JSONObject dataObj = jsonObject.optJSONObject("data");
                            // Only the "small_video_ad" type reads next_gold, and 0 is stored when
                            // that key is absent.
                            AdRewardManager.smallVideoNextGold = dataObj.optInt("next_gold");
                        }
                        updateUserInfo();
                        // RewardReporter gets the raw reply right after the refresh request
                        // starts, not after it returns.
                        RewardReporter.handleReward(result);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Same flow as reportAdReward, but without the small-video step, and with the type sent as
     * reward_type.
     */
    public void reportCommonReward(final String rewardType) {
        PostRequest postRequest = RetrofitHttpManager.post("https://api.server.example/user/tasks/common_reward")
                .params("reward_type", rewardType);
        postRequest.execute(new SimpleCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(ApiException e) {
            }

            public void handleResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 1) {
                        updateUserInfo();
                        RewardReporter.handleReward(result);
                    }
                } catch (Exception e) {
                }
            }
        });
    }
}
