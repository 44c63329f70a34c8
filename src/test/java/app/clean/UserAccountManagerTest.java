/*
 * Drives UserAccountManager end to end against the StubServer started once for the class. It
 * covers tourist, SMS and WeChat sign-in, auto sign-in from stored state, binding a phone or
 * WeChat through the check and bind dialogs, rewards and sign-out. Before each test the singleton
 * is dropped and the static tourist flag is cleared, so getInstance() reads the account back from
 * preferences as a new process would. Tests that call newProcess() part way through use this to
 * check what was stored. Replies arrive asynchronously, so tests poll the main looper through
 * waitFor, and newPhone gives each test numbers unused so far in the run.
 */
package app.clean;

import static app.clean.Fixtures.account;
import static app.clean.Fixtures.newPhone;
import static app.clean.Fixtures.resetInstances;
import static app.clean.Fixtures.signInAsTourist;
import static app.clean.Fixtures.signInBySms;
import static app.clean.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lannevel.box.account.BindingPhoneActivity;
import com.lannevel.box.account.LoginActivity;
import com.melneza.retrofithttp.CookieUtils;
import com.sun.net.httpserver.HttpServer;
import com.video.xch.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserAccountManagerTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        // api.base points at this server for the whole class; stopServer sets it back to the
        // closed local port afterwards.
        server = Fixtures.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Fixtures.stopServer(server);
    }

    /** Each test starts as a fresh process would: the account is read again from (empty) storage. */
    @Before
    public void newProcess() throws Exception {
        resetInstances(UserAccountManager.class);
        // isTourists is static and survives dropping the instance, so it is cleared by hand.
        UserAccountManager.isTourists = false;
    }

    private static String storedYid() {
        // Reads the yid straight from the preferences file the account is saved to, not from the
        // singleton, to see what a new process would find.
        return PrefsStore.getString("file_user_account_data", "key_user_account_yid", null);
    }

    private static void signInByWeChat(String code) throws Exception {
        // Cleared before the call so the wait below cannot pass on a profile loaded by an earlier
        // sign-in.
        account().userInfoLoaded = false;
        account().loginWithWeChat(code, AppContext.getContext());
        waitFor(() -> account().userInfoLoaded && account().isLoggedInByWeChat());
    }

    /** The dialog on screen: the check dialog (it shows the tourist) or the bind dialog. */
    private static Dialog shownDialog(final boolean check) throws Exception {
        // The two dialogs are told apart by whether the tourist name view exists: only the check
        // dialog has it. The isShowing test keeps a dismissed dialog from being returned.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (ShadowDialog.getLatestDialog().findViewById(R.id.tv_tourists_name) != null) == check);
        return ShadowDialog.getLatestDialog();
    }

    /** A bind callback that records its result codes (a failure as "code message"). */
    private static UserAccountManager.BindCallback recorder(final List<String> results) {
        return new UserAccountManager.BindCallback() {
            @Override
            public void onBindResult(String code) {
                results.add(code);
            }

            @Override
            public void onBindFailed(String code, String message) {
                // Failures are joined as "code message", so one list holds both outcomes in call
                // order and can be compared as a string.
                results.add(code + " " + message);
            }
        };
    }

    /** Opens the sign-in screen and signs in there with this phone and code 1234. */
    private static Activity signInOnScreen(String phone) {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_code)).setText("1234");
        // The click starts an asynchronous sign-in; callers wait for the screen to finish or for a
        // dialog to show.
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // Job 1: a tourist account is made and kept; the next start signs in again with the kept yid.
    @Test
    public void touristSignInIsKeptAndAutoSignInRestoresIt() throws Exception {
        assertFalse(account().isLoggedIn());
        signInAsTourist();
        String yid = account().getYid();
        String userId = account().getUserId();
        assertTrue(account().isLoggedIn());
        // The yid must be in preferences right after sign-in, not only in memory.
        assertEquals(yid, storedYid());

        // Drops the singleton part way through; the yid must come back from storage before any
        // request is made.
        newProcess();
        assertEquals(yid, account().getYid());
        account().userInfoLoaded = false;
        account().autoLoginIfNeeded();
        // Same user id and tourist flag after the profile loads: auto sign-in reused the stored
        // tourist instead of making a new one.
        waitFor(() -> account().userInfoLoaded);
        assertEquals(userId, account().getUserId());
        assertTrue(account().isLoggedIn());
        assertTrue(UserAccountManager.isTourists);
    }

    // Job 1, its error path: a kept yid the server refuses signs out and clears the stored account.
    @Test
    public void refusedYidSignsOutAndClearsTheStoredAccount() throws Exception {
        // Stores a yid the server does not know, so the auto sign-in below is refused.
        account().saveAccount("gone-yid", "someone", "u-gone");
        newProcess();
        assertTrue(account().isLoggedIn());
        final List<String> errors = new ArrayList<>();
        account().autoLogin(account().getYid(), new UserAccountManager.LoginCallback() {
            @Override
            public void onSuccess(String desc) {
                errors.add("success");
            }

            @Override
            public void onError(int code, String desc) {
                errors.add(code + " " + desc);
            }
        }, -1, -1);
        // Waits for the callback and for the sign-out, which need not happen in the same looper
        // round.
        waitFor(() -> !errors.isEmpty() && !account().isLoggedIn());
        // The refusal must arrive as code -2, and both the stored yid and the user id must be
        // emptied.
        assertTrue(errors.get(0), errors.get(0).startsWith("-2 "));
        assertNull(storedYid());
        assertEquals("", account().getUserId());
    }

    // Job 2: the sign-in screen shows the server's refusal, then signs in, tells the listeners and closes;
    // the profile and the new user's cash are shown.
    @Test
    public void smsSignInFromTheScreen() throws Exception {
        final List<String> heard = new ArrayList<>();
        // Records listener calls so their order can be checked: a state change first, then the
        // profile update.
        account().addAccountListener(new UserAccountManager.AccountListener() {
            @Override
            public void accountStateChange() {
                heard.add("state");
            }

            @Override
            public void updateAccountInfo() {
                heard.add("info");
            }
        });
        final Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String phone = newPhone();
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        activity.findViewById(R.id.btn_login).performClick();
        // First click without a code: the screen must stay open and show the server's refusal as a
        // toast.
        waitFor(() -> "请输入验证码".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.et_code)).setText("1234");
        activity.findViewById(R.id.btn_login).performClick();
        // The screen closing and the profile update come separately, so both are awaited.
        waitFor(() -> activity.isFinishing() && heard.contains("info"));
        assertEquals("state", heard.get(0));
        assertTrue(account().isLoggedIn());
        assertEquals(phone, account().getPhoneNumber());
        assertEquals(account().getYid(), storedYid());
        assertFalse(UserAccountManager.isTourists);
        // A new phone user starts with cash above zero, shown in a toast with two decimals, for
        // example 1.5 as "1.50".
        assertTrue(account().getCashBalance() > 0);
        assertTrue(ShadowToast.showedToast(String.format(java.util.Locale.ROOT, "%.2f", account().getCashBalance())));
    }

    // Job 2: a WeChat sign-in fills the profile from the WeChat account.
    @Test
    public void weChatSignInFillsTheProfile() throws Exception {
        signInByWeChat("wx-login");
        // The expected nickname contains the code passed, so each code stands for a separate
        // WeChat user.
        assertEquals("微信用户wx-login", account().wechatNickname);
        assertTrue(account().getAvatarImage().endsWith(".png"));
        assertEquals(account().getYid(), storedYid());
    }

    // Job 3: a tourist signing in on the screen with a new phone keeps its account and its gold.
    @Test
    public void touristSignsInWithANewPhoneAndKeepsItsAccount() throws Exception {
        signInAsTourist();
        // Earns gold first, so the later check proves the balance was carried over and is not just
        // zero on both sides.
        account().reportCommonReward("share_video");
        waitFor(() -> account().getGoldCoinBalance() > 0);
        long gold = account().getGoldCoinBalance();
        String yid = account().getYid();
        final String phone = newPhone();
        final Activity activity = signInOnScreen(phone);
        waitFor(() -> activity.isFinishing() && phone.equals(account().getPhoneNumber()));
        // Same yid after the phone sign-in: the tourist account took the phone instead of being
        // replaced.
        assertEquals(yid, account().getYid());
        assertEquals(gold, account().getGoldCoinBalance());
    }

    // Job 3: a tourist signing in on the screen with a phone that has its own account sees both
    // accounts, binds, and switches to that account with the tourist's gold moved in.
    @Test
    public void touristBindsPhoneOfAnExistingAccount() throws Exception {
        String phone = newPhone();
        signInBySms(phone);
        String phoneYid = account().getYid();
        long phoneGold = account().getGoldCoinBalance();
        // Signs the phone account out locally so a new tourist can be made; the phone's account
        // stays on the server for the bind.
        account().logoutAndRefresh(true);
        signInAsTourist();
        account().reportCommonReward("share_video");
        waitFor(() -> account().getGoldCoinBalance() > 0);
        long touristGold = account().getGoldCoinBalance();
        String touristName = account().getUserName();

        Activity screen = signInOnScreen(phone);
        // The phone already has an account, so the screen stays open and shows the check dialog
        // comparing both accounts.
        Dialog check = shownDialog(true);
        assertFalse(screen.isFinishing());
        assertEquals(touristName, text(check, R.id.tv_tourists_name));
        assertEquals(touristGold + " 金币", text(check, R.id.tv_tourists_flash));
        assertEquals(phoneGold + " 金币", text(check, R.id.tv_user_flash));
        // Continuing in the check dialog closes it and opens the bind dialog, which shows the
        // phone account again.
        check.findViewById(R.id.tv_login).performClick();

        Dialog bind = shownDialog(false);
        assertFalse(check.isShowing());
        assertEquals(phoneGold + " 金币", text(bind, R.id.tv_user_flash));
        bind.findViewById(R.id.tv_login).performClick();
        waitFor(() -> phoneYid.equals(account().getYid()) && phone.equals(account().getPhoneNumber()));
        // After binding, the app holds the phone account, whose gold is the sum of both balances.
        assertEquals(phoneGold + touristGold, account().getGoldCoinBalance());
        assertEquals(phoneYid, storedYid());
        assertFalse(UserAccountManager.isTourists);
        // The temporary phone number must be null once the bind has completed.
        assertNull(account().tmpPhoneNumber);
    }

    // Job 3: closing the WeChat check dialog, then the bind dialog, reports false (the compared
    // account is dropped, the tourist stays); the bind dialog's button switches to the WeChat account.
    @Test
    public void touristBindsWeChatOfAnExistingAccountAfterClosingTheDialogs() throws Exception {
        signInByWeChat("wx-owner");
        String wechatYid = account().getYid();
        String wechatName = account().getNickName();
        account().logoutAndRefresh(true);
        signInAsTourist();
        String touristYid = account().getYid();
        Robolectric.buildActivity(LoginActivity.class).setup();

        account().loginWithWechatByTourists("wx-owner", AppContext.getContext());
        Dialog check = shownDialog(true);
        assertEquals(wechatName, text(check, R.id.tv_user_name));
        // Closing the check dialog must drop the compared account's displayName and leave the
        // tourist signed in.
        check.findViewById(R.id.tv_close).performClick();
        assertFalse(check.isShowing());
        assertNull(account().displayName);
        assertEquals(touristYid, account().getYid());

        account().loginWithWechatByTourists("wx-owner", AppContext.getContext());
        check = shownDialog(true);
        check.findViewById(R.id.tv_login).performClick();
        Dialog bind = shownDialog(false);
        // Closing the bind dialog must likewise drop the pending wechatUnionId and keep the
        // tourist's yid.
        bind.findViewById(R.id.tv_close).performClick();
        assertNull(account().wechatUnionId);
        assertEquals(touristYid, account().getYid());

        // Third round: continuing in both dialogs switches to the WeChat account and stores its
        // yid.
        account().loginWithWechatByTourists("wx-owner", AppContext.getContext());
        shownDialog(true).findViewById(R.id.tv_login).performClick();
        shownDialog(false).findViewById(R.id.tv_login).performClick();
        waitFor(() -> wechatYid.equals(account().getYid()) && account().isLoggedInByWeChat());
        assertEquals(wechatYid, storedYid());
        assertFalse(UserAccountManager.isTourists);
    }

    // Job 4: bindPhone answers 1 for a free phone, 2 for a phone with its own account, and the
    // server's message for a refused bind.
    @Test
    public void bindPhoneResults() throws Exception {
        String taken = newPhone();
        // Makes the phone account that counts as taken, then switches to a WeChat user who tries
        // to bind phones.
        signInBySms(taken);
        signInByWeChat("wx-binder");
        final List<String> results = new ArrayList<>();
        UserAccountManager.BindCallback callback = recorder(results);
        // Empty code: the refusal must reach onBindFailed as -2 with the server's message.
        account().bindPhone(newPhone(), "", "0", callback);
        waitFor(() -> results.size() == 1);
        assertEquals("-2 请输入验证码", results.get(0));

        account().bindPhone(taken, "1234", "0", callback);
        waitFor(() -> results.size() == 2);
        // A phone with its own account answers 2 and keeps the number in phoneUserNumber.
        assertEquals("2", results.get(1));
        assertEquals(taken, account().phoneUserNumber);

        final String free = newPhone();
        account().bindPhone(free, "1234", "0", callback);
        waitFor(() -> results.size() == 3 && free.equals(account().getPhoneNumber()));
        // A free phone answers 1 and becomes the account's phone, after which the account no
        // longer reports a WeChat sign-in.
        assertEquals("1", results.get(2));
        assertFalse(account().isLoggedInByWeChat());
    }

    // Jobs 1, 3 and 4: a refusal without a data object, and no server at all, reach the callers as failures.
    @Test
    public void refusalsWithoutDataAndNetworkErrorsAreToldAsFailures() throws Exception {
        // A server on a free port that answers every request with code -2 and a message but no
        // data field.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            byte[] body = "{\"code\":-2,\"message\":\"no\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        System.setProperty("api.base", "http://127.0.0.1:" + refusing.getAddress().getPort());
        final List<String> told = new ArrayList<>();
        account().bindPhone(newPhone(), "1234", "0", recorder(told));
        waitFor(() -> told.size() == 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String type : new String[] {"phone", "wechat"}) {
            // The callback records the type and the result, so each type's outcome can be found by
            // its prefix.
            TouristBindHelper.showCheckDialogWithCallback(activity, type, ok -> told.add(type + " " + ok));
            shownDialog(true).findViewById(R.id.tv_login).performClick();
            shownDialog(false).findViewById(R.id.tv_login).performClick();
            // Waits for this type's entry, which comes after both dialogs and the request.
            waitFor(() -> told.get(told.size() - 1).startsWith(type));
        }
        account().updateUserInfo(ok -> told.add("info " + ok));
        waitFor(() -> told.size() == 4);
        // Stopping the server leaves the port closed, so the next update meets a network error,
        // not a refusal.
        refusing.stop(0);
        account().updateUserInfo(ok -> told.add("offline " + ok));
        waitFor(() -> told.size() == 5);
        System.setProperty("api.base", server.baseUrl());
        // Every path reports failure: the code and message for the bind, then false for both
        // dialog flows and both profile updates.
        assertEquals("[-2 no, phone false, wechat false, info false, offline false]", told.toString());
    }

    // Job 4: bindWechat meeting a WeChat account of its own opens the binding screen, which shows the
    // phone account (its number was stored under another name than the screen reads).
    @Test
    public void bindWechatOfAnotherAccountShowsThePhoneAccount() throws Exception {
        signInByWeChat("wx-other");
        String phone = newPhone();
        signInBySms(phone);
        long gold = account().getGoldCoinBalance();
        Activity top = Robolectric.buildActivity(LoginActivity.class).setup().get();

        final List<String> results = new ArrayList<>();
        // The WeChat user exists with its own account: the callback gets 1, and a start of the
        // binding screen is queued on the top activity.
        account().bindWechat("wx-other", "0", recorder(results));
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
        assertEquals("[1]", results.toString());
        Intent intent = shadowOf(top).getNextStartedActivity();
        assertEquals("bind_wechat", intent.getStringExtra("key_from"));
        // The screen is built from the captured intent to check that it shows the phone account's
        // number and gold.
        Activity screen = Robolectric.buildActivity(BindingPhoneActivity.class, intent).setup().get();
        assertEquals(phone, Fixtures.text(screen, R.id.tv_phone_number));
        assertEquals(gold + " 金币", Fixtures.text(screen, R.id.tv_phone_gold));
    }

    // Job 5: each reward raises the balance the profile then shows.
    @Test
    public void rewardsRaiseTheBalance() throws Exception {
        signInBySms(newPhone());
        final long start = account().getGoldCoinBalance();
        account().reportAdReward("small_video_ad");
        waitFor(() -> account().getGoldCoinBalance() > start);
        final long afterAd = account().getGoldCoinBalance();
        // The ad reward must raise the balance, set the next small-video gold and toast the gain.
        assertTrue(AdRewardManager.smallVideoNextGold > 0);
        // The toast shows the exact rise: from 100 to 130 it reads "+30 金币".
        assertEquals("+" + (afterAd - start) + " 金币", ShadowToast.getTextOfLatestToast());

        account().reportCommonReward("share_video");
        waitFor(() -> account().getGoldCoinBalance() > afterAd);
        final long afterCommon = account().getGoldCoinBalance();
        // Each wait needs a rise over the balance before that call, so each reward is shown to pay
        // on its own.
        account().reportCircleStepReward();
        waitFor(() -> account().getGoldCoinBalance() > afterCommon);
    }

    // Job 6: signing out drops the account, its stored copy and the session's cookies.
    @Test
    public void logoutClearsTheAccount() throws Exception {
        signInBySms(newPhone());
        // A cookie is added so the sign-out can be seen clearing it.
        CookieUtils.addCookie("session", "s1");
        account().logoutAndRefresh(true);
        assertFalse(account().isLoggedIn());
        assertNull(storedYid());
        // With no cookies left, the client has no Cookie header to send.
        assertNull(CookieUtils.header());
        assertEquals(0, account().getGoldCoinBalance());

        // After a new start the account must still be signed out, so the stored copy is really
        // gone.
        newProcess();
        assertFalse(account().isLoggedIn());
    }
}
