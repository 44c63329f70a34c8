/*
 * Shows the red-packet task tab: a task list fetched from the server with sign-in and withdraw
 * actions, an automatically triggered guide, and a reward dialog limited to first-day users.
 * Loading runs only while the tab is visible, and it is started from onResume, from visibility
 * changes, from account-info updates and from the no-network refresh button. An account listener
 * is added in onCreateView and removed in onDestroyView. The shared handler posts
 * autoClickRunnable, which simulates a tap on the content view; a real tap cancels any pending
 * automatic click before it shows the guide.
 */
package com.lannevel.box.home.redtask;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melneza.retrofithttp.RetrofitHttpManager;
import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;
import com.lannevel.box.BaseApplication;
import com.lannevel.box.account.WithDrawActivity;
import com.lannevel.box.customview.CustomLinearLayoutManager;
import com.lannevel.box.customview.NoNetWitheFrameLayout;
import com.lannevel.box.fragment.BaseFragment;
import com.lannevel.box.home.redtask.entity.TaskEntity;
import com.video.xch.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.clean.AdConfig;
import app.clean.AdManager;
import app.clean.ClickUtils;
import app.clean.Logger;
import app.clean.RedTaskManager;
import app.clean.RewardReporter;
import app.clean.TaskAdapter;
import app.clean.UserAccountManager;

public class RedTaskTabFragment extends BaseFragment {
    private View rootView;
    private NoNetWitheFrameLayout netFrameLayout;
    private RecyclerView taskRecycler;
    private List<TaskEntity> taskList;
    private TaskAdapter taskAdapter;
    private View contentView;

    /**
     * Built with the no-argument constructor, so it runs posted work on the looper of the thread
     * that creates the fragment.
     */
    private final Handler handler = new Handler();
    private UserAccountManager.AccountListener accountListener = new UserAccountManager.AccountListener() {
        @Override
        public void accountStateChange() {
            // 当前页面显示中时刷新
            if (RedTaskTabFragment.this.getUserVisibleHint()) {
                RedTaskManager.getIns().refresh();
            }
        }

        @Override
        public void updateAccountInfo() {
            // 账户信息更新后加载任务列表
            loadTaskList();
        }
    };

    @Override
    public String getPageName() {
        return "p_task";
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isHiddenFlag comes from BaseFragment; a tab that is visible but hidden is treated like
        // an invisible one and stops auto clicking.
        if (isVisibleToUser && !this.isHiddenFlag) {
            this.loadTaskList();

            // 如果任务列表不为空，则尝试触发自动引导
            if (taskList != null && taskList.size() > 0) {
                // taskList still holds the previous load here, because loadTaskList answers
                // asynchronously; the null check covers calls made before onCreateView has created
                // the list.
                if (RedTaskManager.getIns().canAutoClick())
                    handler.postDelayed(autoClickRunnable, 0);
            }

            // 检查并显示奖励弹窗
            showRewardDialogIfEligible();
        } else {
            RedTaskManager.getIns().stopAutoClick();
        }
    }

    /**
     * 检查并显示奖励弹窗
     */
    private void showRewardDialogIfEligible() {
        // Ten minutes is 10 * 60 * 1000 = 600000 ms after BaseApplication.appAttachTime2. A user
        // who arrived 9 minutes ago (540000 ms) gets no dialog now, but can get it on a later
        // visibility change.
        long now = System.currentTimeMillis();
        Logger.info("jdoe", "time=" + (now - BaseApplication.appAttachTime2));
        Logger.info("jdoe", "day_age=" + UserAccountManager.getInstance().getDayAge());
        // 检查条件：已登录、用户第一天、进入app超过10分钟、奖励弹窗开关开启、奖励弹窗未显示过
        if (UserAccountManager.getInstance().isLoggedIn()
                && UserAccountManager.getInstance().getDayAge() == 1
                && (now - BaseApplication.appAttachTime2) >= 10 * 60 * 1000
                && AdConfig.isRewardDialogEnabled()
                && !AdConfig.isRewardDialogShown()) {

            RewardReporter.showRewardDialog(getActivity(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_task, container, false);
        initViews();
        // Paired with the removal in onDestroyView, so a destroyed view stops receiving account
        // callbacks.
        UserAccountManager.getInstance().addAccountListener(this.accountListener);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UserAccountManager.getInstance().removeAccountListener(this.accountListener);
    }

    private void initViews() {
        this.netFrameLayout = this.rootView.findViewById(R.id.net_frame_layout);
        this.netFrameLayout.setRefreshListener(new NoNetWitheFrameLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                loadTaskList();
            }
        });
        this.taskRecycler = this.rootView.findViewById(R.id.task_recycler);
        this.taskList = new ArrayList<>();
        this.taskAdapter = new TaskAdapter(getActivity(), this.taskList);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        this.taskRecycler.setLayoutManager(layoutManager);
        this.taskRecycler.setAdapter(this.taskAdapter);
        this.taskAdapter.setOnTaskClickListener(new TaskAdapter.OnTaskClickListener() {
            @Override
            public void onSignInClick() {
                // Sign-in counts as successful on code 1, and time defaults to 3 when it is
                // absent. Network errors and malformed replies are dropped without any feedback.
                RetrofitHttpManager.post("https://api.example/user/tasks/task_sign_in").execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {

                    }

                    @Override
                    public void onSuccess(String s) {
                        Logger.info("task", "sign in=" + s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getInt("code") == 1) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                int rate = data.optInt("time", 3);
                                String buttonName = data.optString("video_button");
                                String desc = data.optString("desc");
                                showSignInResult(rate, buttonName, desc);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onWithdrawClick() {
                Intent intent = new Intent(getContext(), WithDrawActivity.class);

                getContext().startActivity(intent);
            }
        });

        contentView = this.rootView.findViewById(R.id.red_view_content);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A real tap cancels a pending automatic click, so the guide is not shown twice.
                handler.removeCallbacks(autoClickRunnable);

                // ClickUtils.isFastClick()判断是否连续点击太快，然后显示引导
                if (!ClickUtils.isFastDoubleClick()) {
                    RedTaskManager.getIns().showGuide(getContext(), contentView);
                }
            }
        });
        // Calls the listener by hand once the views exist, so a visible tab refreshes
        // RedTaskManager right after it is created.
        this.accountListener.accountStateChange();
    }

    /**
     * Posted with zero delay, so it runs on a later turn of the handler's looper and checks
     * visibility again then, in case the tab was left in between.
     */
    final Runnable autoClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != contentView && getUserVisibleHint()) {
                contentView.performClick();
            }
        }
    };

    /**
     * When either sign ads or reward ads are disabled, a sign-reward dialog is shown and the
     * reward video starts only on confirm. Otherwise a centred toast shows desc and the reward
     * video starts at once.
     */
    private void showSignInResult(int rate, String buttonName, String desc) {
        if(AdConfig.isSignAdDisabled() || AdConfig.isRewardAdDisabled()) {
            RewardReporter.showSignReward(getActivity(), "sign_ad", "签到成功", desc, rate, buttonName, new RewardReporter.SignCallback() {
                @Override
                public void onConfirm() {
                    // 启动激励视频
                    AdManager.playRewardVideo(AdManager.getBannerSlotId(), "sign_ad");
                }
            });
        } else {
            Toast toast = Toast.makeText(BaseApplication.getContext(), desc, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            AdManager.playRewardVideo(AdManager.getBannerSlotId(), "sign_ad");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.loadTaskList();
        // Every resume reloads the list and refreshes RedTaskManager, even when setUserVisibleHint
        // has just loaded it.
        RedTaskManager.getIns().refresh();
    }

    private void loadTaskList() {
        // Does nothing while the tab is not visible, so onResume of an off-screen tab sends no
        // request.
        if (this.getUserVisibleHint()) {
            RetrofitHttpManager.post("https://api.example/user/tasks/task_list").execute(new SimpleCallBack<String>() {
                @Override
                public void onError(ApiException e) {
                    // A failure replaces the list with the 404 view, whose refresh listener calls
                    // loadTaskList again.
                    netFrameLayout.set404Visible(true);
                    taskRecycler.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(String s) {
                    Logger.info("task", "task list=" + s);
                    try {
                        // Any reply hides the 404 view first, even one whose code is not 1 or that
                        // fails to parse.
                        netFrameLayout.set404Visible(false);
                        taskRecycler.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.optInt("code") == 1) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            List<TaskEntity> taskEntityList = TaskEntity.fromJson(data.optJSONArray("task_list"));
                            // The tasks are replaced only when TaskEntity.fromJson returns a list;
                            // a null result keeps the old tasks on screen.
                            if (taskEntityList != null) {
                                taskList.clear();
                                taskList.addAll(taskEntityList);
                                taskAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }


}
