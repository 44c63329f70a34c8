/*
 * Drives RedTaskTabFragment inside a host activity against a stub server, with the shared
 * UserAccountManager singleton as the place where coin rewards land. Each test starts the server
 * and signs in as a tourist before openTab, so the fragment's first load finds a session. The
 * tests cover the sign-in task and its reward, a sign-in dialog gated by an ad switch, the
 * new-user dialog, and the no-network view with its retry. tearDown undoes whatever a test
 * created.
 */
package com.lannevel.box.home.redtask;

import static app.clean.Fixtures.host;
import static app.clean.Fixtures.setAdSwitch;
import static app.clean.Fixtures.signInAsTourist;
import static app.clean.Fixtures.text;
import static app.clean.Fixtures.OFFLINE;
import static app.clean.Fixtures.startServer;
import static app.clean.Fixtures.stopServer;
import static app.clean.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannevel.box.BaseApplication;
import com.lannevel.box.account.WithDrawActivity;
import com.video.xch.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.clean.AdManager;
import app.clean.UserAccountManager;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RedTaskTabFragmentTest {
    private StubServer server;
    private ActivityController<FragmentActivity> host;
    private RedTaskTabFragment tab;
    /**
     * Process-wide singleton, so the gold balance read here is the one the fragment credits.
     */
    private final UserAccountManager account = UserAccountManager.getInstance();

    @After
    public void tearDown() {
        // Either field stays null when a test fails before setting it, hence both guards.
        if (host != null) {
            host.destroy();
        }
        if (server != null) {
            stopServer(server);
        }
    }

    private void openTab() {
        // The ad SDK is initialised before the fragment exists, so the fragment finds it ready
        // when it is created.
        AdManager.getInstance().initAdSdk();
        tab = new RedTaskTabFragment();
        host = host(tab);
    }

    private RecyclerView tasks() {
        return tab.getView().findViewById(R.id.task_recycler);
    }

    /**
     * Returns the child view with the given id in the row at an adapter position.
     */
    private TextView row(int position, int id) {
        RecyclerView list = tasks();
        // A fixed 1080x1920 measure and layout makes the list place its rows; without it
        // findViewHolderForAdapterPosition gives null and the lookup below throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void signsInPaysTheVideoRewardRefusesASecondSignInOpensWithdrawAndGuide() throws Exception {
        server = startServer();
        signInAsTourist();
        openTab();
        // Two rows, the sign-in task and the withdraw task, mean the task list has arrived from
        // the stub server.
        waitFor(() -> tasks().getAdapter().getItemCount() == 2);
        assertEquals("每日签到", row(0, R.id.task_title).getText().toString());
        assertEquals("+100金币", row(0, R.id.task_reward).getText().toString());

        row(0, R.id.task_button).performClick();
        // The balance is polled, not read once, because the reward comes back from the server
        // asynchronously.
        waitFor(() -> account.getGoldCoinBalance() == 400);
        assertTrue(ShadowToast.showedToast("已连续签到1天，获得100金币"));
        waitFor(() -> "已完成".contentEquals(row(0, R.id.task_button).getText()));
        assertFalse(row(0, R.id.task_button).isEnabled());

        // The toast count is taken before the second tap so that any new toast would show up as a
        // difference.
        int toasts = ShadowToast.shownToastCount();
        row(0, R.id.task_button).performClick();
        // With nothing to wait for, 25 rounds of 20 ms sleep plus a main-looper idle (about half a
        // second) give a second sign-in request time to answer; an unchanged toast count and
        // balance show it was refused.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(400, account.getGoldCoinBalance());

        row(1, R.id.task_button).performClick();
        // The tap only records an intent on the host, so the withdraw page is built from that
        // intent to check what it shows.
        Intent withdraw = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(WithDrawActivity.class.getName(), withdraw.getComponent().getClassName());
        WithDrawActivity page = Robolectric.buildActivity(WithDrawActivity.class, withdraw).setup().get();
        assertEquals("现金余额 0.30元", text(page, R.id.withdraw_cash));
        assertEquals("提现上限 200.00元", text(page, R.id.withdraw_limit));
        assertEquals("未绑定支付宝", text(page, R.id.withdraw_alipay));

        // Advancing the main looper clock by one second runs tasks posted with delays up to that
        // point before the red-packet view is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tab.getView().findViewById(R.id.red_view_content).performClick();
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        assertEquals("点这里领红包", ((TextView) guide.getContentView()).getText().toString());
    }

    @Test
    public void signDialogPlaysTheVideoOnConfirmAndNewUserDialogShowsOnce() throws Exception {
        // The switch is set before the server starts and before sign-in, so the tab reads it on
        // its first load.
        setAdSwitch("sign_ad_disabled", true);
        server = startServer();
        signInAsTourist();
        openTab();
        waitFor(() -> tasks().getAdapter().getItemCount() == 2);
        row(0, R.id.task_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog sign = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("看视频奖励翻3倍", sign.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The balance is still 0 while the dialog is up, so nothing is credited before the
        // positive button is pressed.
        assertEquals(0, account.getGoldCoinBalance());
        sign.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> account.getGoldCoinBalance() == 400);

        // Backdating the attach time by 11 * 60 * 1000 = 660000 ms lets the next visibility change
        // show the new-user reward dialog.
        BaseApplication.appAttachTime2 = System.currentTimeMillis() - 11 * 60 * 1000;
        tab.setUserVisibleHint(true);
        Dialog reward = ShadowDialog.getLatestDialog();
        assertNotSame(sign, reward);
        assertEquals("新人奖励", shadowOf(reward).getTitle().toString());
        // A second visibility change leaves the latest dialog the same object, so that dialog
        // shows only once.
        tab.setUserVisibleHint(true);
        assertSame(reward, ShadowDialog.getLatestDialog());
    }

    @Test
    public void errorShowsTheNoNetworkViewAndItsRetryLoadsAgain() throws Exception {
        server = startServer();
        signInAsTourist();
        // The API base is switched to OFFLINE after sign-in but before the tab opens, so only the
        // tab's own load fails.
        System.setProperty("api.base", OFFLINE);
        openTab();
        final View retry = tab.getView().findViewById(R.id.no_net_retry);
        // The retry button's parent is the no-network view, and its visibility is what the
        // fragment toggles.
        waitFor(() -> ((View) retry.getParent()).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tasks().getVisibility());

        // The base is pointed back at the live server before the retry, so the retried load
        // succeeds and the views swap back.
        System.setProperty("api.base", server.baseUrl());
        retry.performClick();
        waitFor(() -> tasks().getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, tasks().getVisibility());
        assertEquals(View.GONE, ((View) retry.getParent()).getVisibility());
    }
}
