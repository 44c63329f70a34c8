package com.lannevel.box.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the app's pages. Pages name themselves for page statistics under either getPageName or
 * getPageId (one name), keep isHiddenFlag true while the page is hidden, and apply their
 * status-bar style while they are the page shown.
 */
public class BaseFragment extends Fragment {
    protected boolean isHiddenFlag = false;

    public String getPageName() {
        return getPageId();
    }

    public String getPageId() {
        return null;
    }

    public boolean isStatisticsEnabled() {
        return true;
    }

    public boolean isLoginRequired() {
        return true;
    }

    /** Applies the page's status-bar style; pages with their own style override it. */
    public void initRefreshStyle() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            initRefreshStyle();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            initRefreshStyle();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isHiddenFlag = hidden;
    }
}
