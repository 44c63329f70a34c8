/*
 * Shows a paged three-column grid of liked short videos fetched from a like-list endpoint, and
 * opens the video player when one is tapped. The videoList field is shared by reference with
 * VideoAdapter, which LoadMoreAdapter wraps to add a footer, so each load changes the list and
 * then notifies the outer adapter. onCreateView builds the views and adapters before onViewCreated
 * runs setListeners, which needs them to exist. refresh starts again from page 1, while the
 * footer's load-more and retry callbacks fetch the current page and append it.
 */
package com.lannevel.box.home.personal;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melneza.retrofithttp.RetrofitHttpManager;
import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;
import com.melneza.retrofithttp.request.PostRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lannevel.box.fragment.BaseFragment;
import com.lannevel.box.home.video.SmallVideoActivity;
import com.lannevel.box.home.video.bean.SmallVideoEntity;
import com.lannevel.box.home.video.bean.VideoAdEntity;
import com.video.xch.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.clean.GridSpaceDecoration;
import app.clean.LoadMoreAdapter;
import app.clean.Logger;
import app.clean.UserAccountManager;
import app.clean.VideoAdapter;

public class RewardListFragment extends BaseFragment {
    private List<SmallVideoEntity> videoList;
    private VideoAdapter videoAdapter;
    /**
     * Next page to request, starting at 1; it moves on only after a full page arrives, so a retry
     * asks for the same page again.
     */
    private int page = 1;
    /**
     * Nine items fill exactly three rows of the three-column grid.
     */
    private int pageSize = 9;
    private LoadMoreAdapter loadMoreAdapter;
    private RecyclerView recyclerView;

    /**
     * 页面名称
     */
    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("RewardListFragment", "RewardListFragment onResume");
    }

    /**
     * 是否开启页面统计
     */
    @Override
    public boolean isStatisticsEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.person_reward_list_fragment, container, false);
        initViews(view);
        return view;
    }

    /**
     * VideoAdapter draws the items in videoList and LoadMoreAdapter wraps it to add the footer, so
     * the RecyclerView is given the wrapper and every change notification goes through it.
     */
    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.reward_recyler);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpaceDecoration(getResources().getDimensionPixelOffset(R.dimen.grid_space)));
        videoList = new ArrayList<>();
        videoAdapter = new VideoAdapter(getContext(), videoList);
        loadMoreAdapter = new LoadMoreAdapter(getContext(), videoAdapter);
        recyclerView.setAdapter(loadMoreAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the adapters that setListeners registers on are already
        // built.
        setListeners();
    }

    /**
     * Requests one page of liked videos; passing false resets to page 1 and makes the parser
     * replace the list instead of appending to it.
     */
    private void loadLikeList(boolean isLoadMore) {

        // A logged-out user gets an emptied grid with the footer hidden, and no request is made.
        if (!UserAccountManager.getInstance().isLoggedIn() && videoList != null) {
            videoList.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            loadMoreAdapter.showNoMore();
            loadMoreAdapter.hideFooter();
            return;
        }
        if (!isLoadMore) {
            page = 1;
        }

        // After a reset page is 1, so only appending loads show the footer's loading state while
        // the request runs.
        if (page > 1) {
            loadMoreAdapter.showLoadMore();
        }

        PostRequest request = RetrofitHttpManager.post("https://api.example/content/video/like/list");
        request.params("page", "" + page);
        request.params("count", "" + pageSize);
        // The reply arrives asynchronously; isLoadMore is captured so the parser knows whether to
        // clear or append.
        request.execute(new SimpleCallBack<String>() {
            @Override
            public void onError(ApiException e) {
                Logger.info("RewardListFragment", "getLikeUsers error:" + e.getMessage());
                if (loadMoreAdapter != null) {
                    // The footer's error state leads to onRetry, which calls loadLikeList(true)
                    // for the same page.
                    loadMoreAdapter.showError();
                }
            }

            @Override
            public void onSuccess(String result) {
                parseLikeList(result, isLoadMore);
            }
        });
    }

    /**
     * Only code 0 changes the list; any other code leaves the list and footer as they were.
     * Exceptions while parsing, including a missing data array, are logged and shown as a footer
     * error.
     */
    private void parseLikeList(String result, boolean isLoadMore) {
        try {
            Logger.info("RewardListFragment", "doSuccess result=" + result + "page=" + page);
            if (new JSONObject(result).optInt("code") == 0) {
                if (!isLoadMore) {
                    // The list is cleared only once the reply is known to be good, so a failed
                    // refresh keeps the old items.
                    videoList.clear();
                }
                JSONArray itemArray = new JSONObject(result).getJSONArray("data");
                Type listType = new TypeToken<List<SmallVideoEntity>>() {
                }.getType();
                List<SmallVideoEntity> pageVideos = new Gson().fromJson(itemArray.toString(), listType);
                // An empty page ends paging, and a refresh that returns nothing still notifies so
                // the cleared grid redraws.
                if (pageVideos == null || pageVideos.size() == 0) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                    loadMoreAdapter.showNoMore();
                } else {
                    videoList.addAll(pageVideos);
                    Logger.info("RewardListFragment", "mVideoList.size=" + videoList.size());
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // A short page means the end: with pageSize 9, getting 5 items shows no-more
                    // and leaves page unchanged, while getting 9 moves page from 1 to 2 and keeps
                    // load-more open.
                    if (pageVideos.size() < pageSize) {
                        loadMoreAdapter.showNoMore();
                    } else {
                        page++;
                        loadMoreAdapter.showLoadMore();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error("RewardListFragment", "doSuccess parser data error:" + ex.getMessage());
            if (loadMoreAdapter != null) {
                loadMoreAdapter.showError();
            }
        }
    }


    private void setListeners() {
        loadMoreAdapter.setOnLoadListener(new LoadMoreAdapter.OnLoadListener() {
            @Override
            public void onRetry() {
                Logger.debug("RewardListFragment", "onRetry ");
                loadLikeList(true);
            }

            @Override
            public void onLoadMore() {
                Logger.debug("jdoe", "onLoadMore ");
                loadLikeList(true);
            }
        });

        videoAdapter.setOnItemClickListener(new VideoAdapter.OnItemClickListener() {

            // Every loaded video is wrapped as a short-video entry in the same order, so the
            // tapped position points to the same item in the list handed to SmallVideoActivity.
            @Override
            public void onItemClick(int position) {
                // 转换为VideoAdEntity列表（不包含广告）
                ArrayList<VideoAdEntity> videoEntities = new ArrayList<>();
                for (int i = 0; i < videoList.size(); i++) {
                    videoEntities.add(new VideoAdEntity(videoList.get(i), VideoAdEntity.SHORT_VIDEO_TYPE));
                }
                SmallVideoActivity.enterSmallVideoActivity(getActivity(), position, videoEntities, "reward_list");
            }
        });


    }

    /**
     * The only call that passes false, so this is how the first page gets loaded; onResume only
     * logs and loads nothing.
     */
    public void refresh() {
        loadLikeList(false);
    }

}
