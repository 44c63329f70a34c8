/*
 * Video tab that posts a request for page 1 of up to 20 videos and shows them in a two-column
 * grid. The grid's adapter holds this fragment's videos list by reference, so a successful load
 * clears and refills that same list and notifies the adapter. A tap wraps the whole list in
 * VideoAdEntity items and opens SmallVideoActivity at the tapped position.
 */
package com.lannevel.box.home.video.videolist;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lannevel.box.fragment.BaseFragment;
import com.lannevel.box.home.video.SmallVideoActivity;
import com.lannevel.box.home.video.bean.SmallVideoEntity;
import com.lannevel.box.home.video.bean.VideoAdEntity;
import com.melneza.retrofithttp.RetrofitHttpManager;
import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;
import com.video.xch.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.clean.GridSpaceDecoration;
import app.clean.Logger;
import app.clean.VideoAdapter;

/** The video tab: the server's videos in a grid; tapping one opens it. It has no expanded player. */
public class VideoContainerFragment extends BaseFragment {
    /**
     * Final and shared with the adapter. It is refilled in place, never replaced, so the adapter
     * keeps seeing it.
     */
    private final List<SmallVideoEntity> videos = new ArrayList<>();
    private VideoAdapter adapter;

    @Override
    public String getPageId() {
        return "p_video";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_video_container, container, false);
        // Two columns; spacing comes from the grid_space dimension through GridSpaceDecoration.
        list.setLayoutManager(new GridLayoutManager(getContext(), 2));
        list.addItemDecoration(new GridSpaceDecoration(getResources().getDimensionPixelOffset(R.dimen.grid_space)));
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setOnItemClickListener(new VideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Wrapped in list order, so the adapter position points at the same video in
                // entries. For example, a tap on the third cell opens index 2.
                ArrayList<VideoAdEntity> entries = new ArrayList<>();
                for (SmallVideoEntity video : videos) {
                    entries.add(new VideoAdEntity(video, VideoAdEntity.SHORT_VIDEO_TYPE));
                }
                SmallVideoActivity.enterSmallVideoActivity(getActivity(), position, entries, "video_tab");
            }
        });
        list.setAdapter(adapter);
        // Loading starts on every view creation, and each successful load replaces the list.
        loadVideos();
        return list;
    }

    private void loadVideos() {
        // Asks for a fixed first page of 20 items; no later page is ever requested.
        RetrofitHttpManager.post("https://api.example/content/video/list")
                .params("page", "1").params("count", "20")
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        // A failed request is only logged, so the grid keeps whatever it already
                        // showed.
                        Logger.d("VideoContainerFragment", "load error:" + e.getMessage());
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // Only a code of 0 in the response counts as success. Any other code
                            // leaves the list unchanged without logging anything.
                            if (json.optInt("code") == 0) {
                                List<SmallVideoEntity> page = new Gson().fromJson(json.getJSONArray("data").toString(),
                                        new TypeToken<List<SmallVideoEntity>>() {
                                        }.getType());
                                // Cleared and then filled, so a reload replaces the list rather
                                // than adding to it.
                                videos.clear();
                                videos.addAll(page);
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            // A bad body or a missing "data" array is logged, and the list stays
                            // as it was.
                            Logger.d("VideoContainerFragment", "parse error:" + e.getMessage());
                        }
                    }
                });
    }

    /** Whether the fragment used the back press; it has no expanded player to close. */
    public boolean consumeBackPress() {
        return false;
    }

    /**
     * Always false, since this fragment has no expanded player.
     */
    public boolean isVideoExpanded() {
        return false;
    }
}
