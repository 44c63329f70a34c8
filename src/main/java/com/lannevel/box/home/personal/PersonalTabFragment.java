/*
 * Hosts the personal tab. It shows a PersonalHeadView above a two-page pager: followed users and
 * the reward list. It is registered as a UserAccountManager listener from onCreate to onDestroy;
 * account changes redraw the header and reload both lists. The lists also reload whenever the tab
 * becomes visible, through onResume or setUserVisibleHint. bindViews builds the tabs before the
 * pager, and both rely on tabTitles and fragments being filled in the same order.
 */
package com.lannevel.box.home.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannevel.box.activity.SettingActivity;
import com.lannevel.box.customview.CustomViewPager;
import com.lannevel.box.customview.VSwipeRefreshLayout;
import com.lannevel.box.fragment.BaseFragment;
import com.video.xch.BuildConfig;
import com.video.xch.R;

import java.util.ArrayList;
import java.util.HashMap;

import net.lucode.hackware.magicindicator.MagicIndicator;

import app.clean.AdConfig;
import app.clean.AdStatsReporter;
import app.clean.DensityUtil;
import app.clean.ImmersionBar;
import app.clean.Logger;
import app.clean.TabIndicator;
import app.clean.TabLineIndicator;
import app.clean.TabNavigator;
import app.clean.TabNavigatorAdapter;
import app.clean.TabTextView;
import app.clean.TabTitleView;
import app.clean.UserAccountManager;
import app.clean.ViewPagerHelper;

/**
 * 个人主页
 */
public class PersonalTabFragment extends BaseFragment implements UserAccountManager.AccountListener {
    private PersonalHeadView headView;
    private TextView titleNickView;

    @Override
    public String getPageId() {
        return "p_user";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with removal in onDestroy. Callbacks can arrive before the view
        // exists, which is why the account callbacks check headView for null.
        UserAccountManager.getInstance().addAccountListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserAccountManager.getInstance().removeAccountListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on resume only when this fragment is the visible page, so a hidden tab does
        // not reload.
        if (getUserVisibleHint()) {
            //刷新被关注用户和喜欢视频列表
            refreshLists();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView has built fragments; refreshLists handles the null
        // list.
        if (isVisibleToUser) {
            //刷新被关注用户和喜欢视频列表
            refreshLists();
        }
    }

    private void refreshLists() {
        Logger.i("refreshAttentionList", "refreshAttentionList");
        // The position and type checks rely on setupViewPager adding the attention list at index 0
        // and the reward list at index 1.
        if (fragments != null && fragments.size() > 0 && fragments.get(0) instanceof AttentionListFragment) {
            ((AttentionListFragment) fragments.get(0)).refresh();
        }
        if (fragments != null && fragments.size() > 1 && fragments.get(1) instanceof RewardListFragment) {
            ((RewardListFragment) fragments.get(1)).refresh();
        }
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my, container, false);
        bindViews();
        return rootView;
    }

    private MagicIndicator magicIndicator;

    private VSwipeRefreshLayout refreshLayout;
    private ArrayList<String> tabTitles;
    private CustomViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private PersonalVpAdapter viewPagerAdapter;

    private void bindViews() {
        titleNickView = rootView.findViewById(R.id.tv_user_title_nick);
        refreshLayout = rootView.findViewById(R.id.refresh_person);
        viewPager = rootView.findViewById(R.id.vp_container);
        headView = rootView.findViewById(R.id.personal_head);
        // Pull-to-refresh is turned off; reloading happens through visibility and account
        // callbacks instead.
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(false);

        tabTitles = new ArrayList<>();
        magicIndicator = rootView.findViewById(R.id.tabLayout_person);
         // Title order must match the fragment order: the pager adapter counts by tabTitles but
         // takes pages from fragments.
         tabTitles.add(getString(R.string.tab_person_attention));
        tabTitles.add(getString(R.string.tab_person_zan));
         setupTabs();
        // Runs after setupTabs so the indicator already has its navigator when setupViewPager
        // binds it to the pager.
        setupViewPager();


        boolean showHeaderShortcuts = BuildConfig.APPLICATION_ID.equals("com.video.msss");
        // The inverse of PersonalHeadView's shortcut condition: the settings icon is wired here
        // only in builds where the header does not wire its own settings shortcut.
        if (!showHeaderShortcuts){
            rootView.findViewById(R.id.icon_setting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                   getActivity().startActivity(intent);


                }
            });
        }
        if(headView != null){
            headView.refreshUi();
            // Fills the header once per view creation and, when enabled, reports one withdraw-card
            // exposure event with page_type "3".
            if (AdConfig.isWithdrawCardExposeEnabled()){
                HashMap<String, String> data = new HashMap<>();
                data.put("page_type", "3");
                AdStatsReporter.report("u_withdraw_card_expose", data);
            }
        }
    }

    private void setupTabs() {
        TabNavigator commonNavigator = new TabNavigator(getActivity());
        commonNavigator.setAdapter(new TabNavigatorAdapter() {

            @Override
            public int getCount() {
                // Returns 0 when tabTitles is null, i.e. before bindViews has run.
                return tabTitles == null ? 0 : tabTitles.size();
            }

            @Override
            public TabTitleView getTitleView(Context context, final int index) {
                TabTextView tabTextView = new TabTextView(context);
                tabTextView.setNormalColor(getResources().getColor(R.color.tab_text_nor_color));
                tabTextView.setSelectedColor(getResources().getColor(R.color.tab_text_select_color));
                tabTextView.setText(tabTitles.get(index));
                tabTextView.setTextSize(16);
                tabTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(index);
                    }
                });
                return tabTextView;
            }

            @Override
            public TabIndicator getIndicator(Context context) {
                TabLineIndicator indicator = new TabLineIndicator(context);
                indicator.setMode(TabLineIndicator.MODE_EXACTLY);
                // Line width and height are given in dp (32 and 3) and converted to pixels for the
                // current screen density.
                indicator.setLineWidth(DensityUtil.dpToPx(context, 32));
                indicator.setLineHeight(DensityUtil.dpToPx(context, 3));
                indicator.setColors(getResources().getColor(R.color.tab_indicator_color));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
    }

    private void setupViewPager() {
        // A new fragment list is built on every onCreateView; refreshLists calls refresh on these
        // instances.
        fragments = new ArrayList<>();
        fragments.add(new AttentionListFragment());
        fragments.add(new RewardListFragment());
        viewPagerAdapter = new PersonalVpAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(viewPagerAdapter);
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }


    public class PersonalVpAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> fragments;

        public PersonalVpAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            // Counts pages by titles rather than by fragments; both lists hold two entries.
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }

    @Override
    public void accountStateChange() {
        // Account changes redraw the header and reload both lists, but only once the view has been
        // created.
        if(headView != null){
            headView.refreshUi();
            //刷新被关注用户和喜欢视频列表
            refreshLists();
        }
    }

    @Override
    public void updateAccountInfo() {
        // Skips when the hosting activity is gone, finishing or destroyed, so the header is not
        // touched after the screen is closing.
        if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()){
            return;
        }
        if(headView != null){
            headView.refreshUi();
        }
    }

    @Override
    public void initRefreshStyle() {

        // Four fixed application ids get dark status-bar text with 0.2f as the second argument;
        // every other build gets the default status-bar setup.
        if (BuildConfig.APPLICATION_ID.equals("com.video.yy") || BuildConfig.APPLICATION_ID.equals("com.video.yl") || BuildConfig.APPLICATION_ID.equals("com.video.qc")||
            BuildConfig.APPLICATION_ID.equals("com.video.bsj")) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        } else {
            ImmersionBar.with(this).init();
        }
    }
}
