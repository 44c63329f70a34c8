/*
 * Shows the signed-in user's followed users as a paged list and lets each row follow or unfollow.
 * The list sits in a RecyclerView whose adapter is a LoadMoreAdapter footer wrapped around the row
 * adapter. refresh() fetches page 1, and the footer's load-more and retry callbacks fetch the next
 * page. parseFollowUsers either replaces or appends to attentionList, then sets the footer state.
 * A follow tap posts the opposite action; on success the row's flag flips and an AttentionEvent is
 * posted. onCreateView must build both adapters before onViewCreated attaches listeners to them.
 */
package com.lannevel.box.home.personal;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melneza.retrofithttp.RetrofitHttpManager;
import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;
import com.lannevel.box.customview.CustomLinearLayoutManager;
import com.lannevel.box.fragment.BaseFragment;
import com.lannevel.box.home.personal.entity.AttentionUserEntity;
import com.video.xch.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.clean.AttentionEvent;
import app.clean.AttentionUserAdapter;
import app.clean.EventBus;
import app.clean.LoadMoreAdapter;
import app.clean.Logger;
import app.clean.UserAccountManager;

/**
 * 关注列表
 */

public class AttentionListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private AttentionUserAdapter attentionAdapter;
    private LoadMoreAdapter loadMoreAdapter;
    private List<AttentionUserEntity> attentionList;
    /**
     * Next page number to request. It is reset to 1 by a fresh load and advanced only when a full
     * page arrives, so a failed or short page is requested again with the same number.
     */
    private int page = 1;
    /**
     * Sent as "count", and compared with each response's size to decide whether another page
     * exists.
     */
    private int pageSize = 10;

    @Override
    public String getPageId() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("AttentionListFragment", "AttentionListFragment onResume");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.person_attention_list_fragment, container, false);
        setupRecyclerView(view);
        return view;
    }

    private void setupRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.attention_recyler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext(), CustomLinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // This list is handed to the row adapter and later changed in place (clear/addAll),
        // followed by notifyDataSetChanged on the RecyclerView's adapter.
        attentionList = new ArrayList<>();
        attentionAdapter = new AttentionUserAdapter(getContext(), attentionList);
        // The RecyclerView's adapter is this wrapper, so every
        // recyclerView.getAdapter().notifyDataSetChanged() call goes through it and the footer.
        loadMoreAdapter = new LoadMoreAdapter(getContext(), attentionAdapter);
        recyclerView.setAdapter(loadMoreAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so loadMoreAdapter and attentionAdapter already exist when
        // listeners are set on them.
        setListeners();
    }

    private void loadFollowUsers(final boolean isLoadMore) {
        // When logged out, the list is emptied and the footer hidden, and no request is sent.
        if (!UserAccountManager.getInstance().isLoggedIn() && attentionList != null) {
            attentionList.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            loadMoreAdapter.showNoMore();
            loadMoreAdapter.hideFooter();
            return;
        }

        // A load-more keeps the page left by the last full response. For example, after two full
        // pages of 10, page is 3 and the next call requests page 3.
        if (!isLoadMore) {
            page = 1;
        }

        // The footer's loading state is shown only for pages after the first.
        if (page > 1) {
            loadMoreAdapter.showLoadMore();
        }

        RetrofitHttpManager.post("http://api.sample.example/content/user/follow_users")
                .params("page", page + "")
                .params("count", pageSize + "")
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Logger.i("AttentionListFragment", "getFollowUsers error:" + e.getMessage());
                        // Errors leave page unchanged and put the footer in its error state; its
                        // retry calls loadFollowUsers(true) for the same page.
                        if (loadMoreAdapter != null) {
                            loadMoreAdapter.showError();
                        }
                    }

                    @Override
                    public void onSuccess(String result) {
                        onResult(result);
                    }

                    public void onResult(String result) {
                        // isLoadMore is captured from the outer call, so the reply is applied as
                        // replace or append according to the request that produced it.
                        parseFollowUsers(result, isLoadMore);
                    }

                });
    }

    private void parseFollowUsers(String result, boolean isLoadMore) {
        try {
            Logger.i("AttentionListFragment", "doSuccess result=" + result + "page=" + page);
            JSONObject json = new JSONObject(result);
            // Only code 0 changes anything. Any other code leaves the list and footer as they
            // were, and parse exceptions are only logged.
            if (json.optInt("code") == 0) {
                // Clearing happens before parsing, so a fresh load with an empty result ends with
                // an empty list.
                if (!isLoadMore) {
                    attentionList.clear();
                }
                List<AttentionUserEntity> entities = AttentionUserEntity.parserData(json);
                if (entities != null && entities.size() != 0) {
                    attentionList.addAll(entities);
                    Logger.i("AttentionListFragment", "mAttentionList.size=" + attentionList.size());
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // With pageSize 10, a reply of 7 entries marks the end and leaves page alone.
                    // A reply of 10 advances page, e.g. 1 to 2, and readies the footer for the
                    // next page.
                    if (entities.size() < pageSize) {
                        loadMoreAdapter.showNoMore();
                    } else {
                        page++;
                        loadMoreAdapter.showLoadMore();
                    }
                } else {
                    // Still notifies, because the list may have just been cleared by a fresh load.
                    recyclerView.getAdapter().notifyDataSetChanged();
                    loadMoreAdapter.showNoMore();
                }
            }
        } catch (Exception e) {
            Logger.e("AttentionListFragment", "doSuccess parser data error:" + e.getMessage());
        }
    }

    private void setListeners() {
        loadMoreAdapter.setOnLoadListener(new LoadMoreAdapter.OnLoadListener() {
            @Override
            public void onRetry() {
                Logger.d("AttentionListFragment", "onRetry ");
                loadFollowUsers(true);
            }

            @Override
            public void onLoadMore() {
                Logger.d("AttentionListFragment", "onLoadMore ");
                loadFollowUsers(true);
            }
        });

        attentionAdapter.setOnFollowClickListener(new AttentionUserAdapter.OnFollowClickListener() {
            @Override
            public void onFollowClick(int position) {
                toggleFollow(position);
            }
        });
    }

    private void toggleFollow(final int position) {
        try {
            // position indexes attentionList directly; an out-of-range index throws here and is
            // caught and logged below.
            final AttentionUserEntity user = attentionList.get(position);
            final String followId = user.getFollow_id();
            // "0" is sent for a user currently followed and "1" otherwise, so the request always
            // asks for the opposite state.
            RetrofitHttpManager.post("http://api.sample.example/content/user/follow")
                    .params("action", user.isIs_follow() ? "0" : "1")
                    .params("follow_id", followId)
                    .params("from_item_id", "")
                    .execute(new SimpleCallBack<String>() {
                        @Override
                        public void onError(ApiException e) {
                            // On failure nothing changes locally; the row keeps its old follow
                            // state.
                            Logger.i("attentionVideoOnFailed", e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            onResult(result);
                        }

                        public void onResult(String result) {
                            Logger.i("attentionVideoOnSucceed", result);
                            try {
                                JSONObject json = new JSONObject(result);
                                if (json.optInt("code") == 0) {
                                    // The local flag flips only after the server returns code 0,
                                    // and the event carries the post-flip state so other screens
                                    // can match it. The tapped user is held, not its position, as
                                    // the list may be refreshed or cleared before the reply.
                                    user.setIs_follow(!user.isIs_follow());
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    AttentionEvent event = new AttentionEvent(11);
                                    event.followId = followId;
                                    event.isFollow = user.isIs_follow();
                                    EventBus.getDefault().post(event);
                                }
                            } catch (JSONException e) {
                                // An unparseable reply leaves the flag unflipped, the same as a
                                // non-zero code.
                                e.printStackTrace();
                            }
                        }

                    });
        } catch (Exception e) {
            Logger.e("AttentionListFragment", "attention error:" + e.getMessage());
        }
    }

    @Override
    public boolean isLoginRequired() {
        // The page may be shown logged out; loadFollowUsers handles that case by emptying the
        // list.
        return false;
    }

    /**
     * Reloads from page 1, replacing the current rows.
     */
    public void refresh() {
        loadFollowUsers(false);
    }

}
