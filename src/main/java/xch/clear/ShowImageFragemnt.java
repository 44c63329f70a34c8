/*
 * Lists the files of one cache type in a four-column grid, grouped by how long ago each was last
 * modified, and deletes the files the user selects. The first time the page is both visible and
 * has its views, loadData scans on a worker thread. The type argument picks which of two scanner
 * singletons supplies the files. onDataLoaded then hands the groups to the adapter on the main
 * thread through the shared Handler. Deleting follows the same pattern: files are removed on a
 * worker thread, then the list, totals and view state are refreshed through the handler. The
 * groups list is the state both threads share, and showLoading, showContent and showEmpty switch
 * between the three screen states.
 */
package xch.clear;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannevel.box.fragment.BaseFragment;
import com.video.xch.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.clean.AppCacheScanner;
import app.clean.BaseListAdapter;
import app.clean.BaseViewHolder;
import app.clean.CleanItemGroup;
import app.clean.ImageSelectAdapter;
import app.clean.Logger;
import app.clean.SpecialCacheCleaner;
import app.clean.TaskRunner;
import app.clean.WeChatCacheScanner;

public class ShowImageFragemnt extends BaseFragment implements View.OnClickListener {

    private TextView totalSizeText;
    ImageSelectAdapter adapter;
    private ImageView selectImage;
    private View bottomContainer;
    private RecyclerView recyclerView;
    private TextView deleteButton;
    /**
     * Age groups from the last scan, newest first, or null when the scan found nothing. Worker
     * threads write it and the main thread reads it, so it is only handed to the adapter from
     * handler posts.
     */
    private List<CleanItemGroup> groups;
    /**
     * Sums set by updateSelectState: totalSize adds up each group's cachedBytes and selectedSize
     * adds up each group's totalBytes. Together they set the select image's state and decide
     * whether delete does anything.
     */
    long selectedSize = 0;
    long totalSize = 0;
    /**
     * Cache type taken from the arguments. It picks the scanner and whether groups are marked as
     * video, and it stays null if the arguments lack the key.
     */
    public String type = "";
    private ImageView progressImage;
    private AnimationDrawable loadingAnimation;
    private View rootView;
    private final Handler handler = new Handler();
    /**
     * Set while a load thread runs, so a second loadData call meanwhile starts no second scan.
     */
    private boolean loading = false;
    private View rcContainer;
    private Dialog loadingDialog;
    private String tips;
    private TextView tipsText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getString("type");
            tips = getArguments().getString("tips");
            Logger.debug("ShowImageFragemnt", "onCreate  type=" + type);
        }
    }

    @Override
    public String getPageName() {
        return null;
    }

    /**
     * Age buckets filled by loadGroups. Each one is created when the first file falls in its range
     * and is then kept in these fields.
     */
    CleanItemGroup earlierGroup, threeMonthGroup, oneMonthGroup, oneWeekGroup, threeDaysGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.show_image_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        bottomContainer = rootView.findViewById(R.id.bottom_container);
        initRecyclerView();
        recyclerView.setNestedScrollingEnabled(false);
        selectImage = rootView.findViewById(R.id.select_img);
        totalSizeText = rootView.findViewById(R.id.total_size_2);
        deleteButton = rootView.findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);
        selectImage.setOnClickListener(this);
        stateLayout = rootView.findViewById(R.id.state_layout);
        noDataView = rootView.findViewById(R.id.no_data_view);
        progressImage = rootView.findViewById(R.id.progress);
        rcContainer = rootView.findViewById(R.id.rc_container);
        tipsText = rootView.findViewById(R.id.tips);
        return rootView;
    }

    /**
     * Cleared by whichever of setUserVisibleHint or onResume loads first, so the scan runs once
     * per fragment instance.
     */
    protected boolean firstLoad = true;
    private boolean canLoad = true;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getView() must exist because loadData calls showLoading, which uses the views found in
        // onCreateView. A hint that arrives before that is left for onResume to act on.
        if (canLoad && isVisibleToUser && getView() != null) {
            if (firstLoad) {
                firstLoad = false;
                loadData();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a page that is already visible when it resumes, since its visibility hint may
        // have been set before the view existed.
        if (getUserVisibleHint() && firstLoad && canLoad) {
            firstLoad = false;
            loadData();

        }
    }

    /**
     * Recomputes both sums from scratch and shows the bottom bar only when groups exist. The
     * select image is marked selected only when the two sums are equal and non-zero, so with no
     * groups both are 0 and it stays unselected.
     */
    public void updateSelectState() {
        totalSize = 0;
        selectedSize = 0;
        if (groups != null) {
            bottomContainer.setVisibility(View.VISIBLE);
            for (CleanItemGroup group : groups) {
                totalSize += group.cachedBytes;
                selectedSize += group.totalBytes;
            }
            Logger.debug("ShowImageFragemnt", "onMessageEvent total_size=" + totalSize);
        } else {
            bottomContainer.setVisibility(View.GONE);
        }

        if (selectedSize == totalSize && totalSize != 0) {
            selectImage.setSelected(true);
        } else {
            selectImage.setSelected(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete:
                // Sums the selection made since the last update; nothing is started when it is zero.
                updateSelectState();
                if (totalSize != 0) {
                    // File removal runs on a background thread. The list is hidden meanwhile, as the
                    // thread changes the groups it shows; it is refreshed afterwards on the handler's
                    // thread.
                    showLoading();
                    TaskRunner.newThread("delete", new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the main thread and changes groups and their item lists in
                            // place. Iterators are used so that entries can be removed while
                            // walking the lists.
                            Iterator<CleanItemGroup> iterator = groups.iterator();
                            while (iterator.hasNext()) {
                                CleanItemGroup group = iterator.next();
                                if (group.items != null) {
                                    Iterator<SpecialCacheCleaner.CacheFile> fileIterator = group.items.iterator();
                                    while (fileIterator.hasNext()) {
                                        SpecialCacheCleaner.CacheFile cacheFile = fileIterator.next();
                                        if (cacheFile.selected) {
                                            // The two short-video types are held by
                                            // AppCacheScanner and every other type by
                                            // WeChatCacheScanner, matching where loadGroups read
                                            // them from.
                                            if ("ShortVideo_TYPE_VIDEO_SAVE".equals(type) || "TYPE_HS_VIDEO_SAVE".equals(type)) {
                                                AppCacheScanner.getInstance().removeFile(cacheFile);
                                            } else {
                                                WeChatCacheScanner.getInstance().removeFile(cacheFile);
                                            }
                                            WeChatCacheScanner.getInstance().removeFile(cacheFile);
                                            fileIterator.remove();
                                            // Keeps each group's byte count in step with the files
                                            // it still holds, and zeroes cachedBytes for every
                                            // group that lost a file.
                                            group.totalBytes -= cacheFile.getSize();
                                            group.cachedBytes = 0;
                                        }
                                    }
                                }
                                // A group with no files left is dropped, so only groups that still
                                // hold files remain in the list.
                                if (group.items == null || group.items.size() == 0) {
                                    iterator.remove();
                                }
                            }
                            // Back on the handler's thread, the adapter gets the trimmed list and
                            // the sums are recomputed before the grid redraws.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                    if (adapter != null) {
                                        adapter.setData(groups);
                                        updateSelectState();
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (groups != null) {
                                        // Shows the empty state when no group still holds a file
                                        // or when there are no groups at all, and otherwise shows
                                        // the grid.
                                        boolean hasData = false;
                                        for (CleanItemGroup group : groups) {
                                            if (group.items != null && group.items.size() > 0) {
                                                hasData = true;
                                                break;
                                            }
                                        }
                                        if (!hasData) {
                                            showEmpty();
                                        } else {
                                            showContent();
                                        }
                                    } else {
                                        showEmpty();
                                    }

                                }
                            });
                        }
                    }).start();
                    break;
                }
        }
    }

    private void loadData() {
        if (!loading) {
            loading = true;
            showLoading();
            TaskRunner.newThread("load_data", new Runnable() {
                @Override
                public void run() {
                    // groups is replaced here on the worker thread, and the new list is only shown
                    // once the post from onDataLoaded runs on the handler's thread.
                    groups = loadGroups(type);
                    onDataLoaded();
                    // loading is cleared as soon as the post is queued, before its 500 ms delay
                    // has passed.
                    loading = false;
                }
            }).start();
        }

    }

    private void onDataLoaded() {
        // Shows the result after a 500 ms delay. A null or empty list hides the bottom bar in
        // updateSelectState and shows the empty state.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.setData(groups);
                    adapter.notifyDataSetChanged();
                }
                updateSelectState();
                if (groups != null && groups.size() != 0) {
                    showContent();
                } else {
                    showEmpty();
                }
                tipsText.setText(tips);
                // The tips line is hidden when the argument was null or empty.
                if (TextUtils.isEmpty(tips)) {
                    tipsText.setVisibility(View.GONE);
                } else {
                    tipsText.setVisibility(View.VISIBLE);
                }
            }
        }, 500);

    }

    // Sorts the files into groups by the age of their last modification.
    private List<CleanItemGroup> loadGroups(String cacheType) {
        // Uses the same scanner split as the delete path. When the scanner has no group or the
        // group has no files, the method returns null rather than an empty list.
        SpecialCacheCleaner.CacheGroup group;
        if ("ShortVideo_TYPE_VIDEO_SAVE".equals(cacheType) || "TYPE_HS_VIDEO_SAVE".equals(cacheType)) {
            group = AppCacheScanner.getInstance().getGroup(cacheType);
        } else {
            group = WeChatCacheScanner.getInstance().getGroup(cacheType);
        }
        List<CleanItemGroup> list = null;

        if (group != null) {
            if (group.getFiles() != null && group.getFiles().size() != 0) {
                boolean isVideo = false;
                // True for any type containing "TYPE_VIDEO", for example
                // "ShortVideo_TYPE_VIDEO_SAVE", but false for "TYPE_HS_VIDEO_SAVE".
                if (!TextUtils.isEmpty(cacheType) && cacheType.contains("TYPE_VIDEO")) {
                    isVideo = true;
                }
                list = new ArrayList<>();

                for (SpecialCacheCleaner.CacheFile file : group.getFiles()) {
                    long lastModified = file.getFile().lastModified();
                    // The file's age in milliseconds, measured from the last-modified time up to
                    // now.
                    long age = System.currentTimeMillis() - lastModified;
                    // Every file starts unselected on each load.
                    file.selected = false;
                    // The int product 3*24*60*60*1000 is 259,200,000, and multiplying by 30L makes
                    // it a long of 7,776,000,000 ms, which is 90 days. Files older than that go to
                    // earlierGroup.
                    if (age > 3 * 24 * 60 * 60 * 1000 * 30L) {
                        if (earlierGroup == null) {
                            earlierGroup = new CleanItemGroup("\u66f4\u65e9", false, null, isVideo);
                        }
                        if (earlierGroup.items == null) {
                            earlierGroup.items = new ArrayList<>();
                        }
                        earlierGroup.items.add(file);
                        earlierGroup.totalBytes += file.getSize();
                    } else if (age < 3 * 24 * 60 * 60 * 1000 * 30L && age > 30 * 24 * 60 * 60 * 1000L * 1) {
                        if (threeMonthGroup == null) {
                            threeMonthGroup = new CleanItemGroup("\u4e09\u4e2a\u6708\u5185", false, null, isVideo);
                        }
                        if (threeMonthGroup.items == null) {
                            threeMonthGroup.items = new ArrayList<>();
                        }
                        threeMonthGroup.items.add(file);
                        threeMonthGroup.totalBytes += file.getSize();
                    } else if (age > 7 * 24 * 60 * 60 * 1000L && age < 30 * 24 * 60 * 60 * 1000L) {
                        if (oneMonthGroup == null) {
                            oneMonthGroup = new CleanItemGroup("\u4e00\u4e2a\u6708\u5185", false, null, isVideo);
                        }
                        if (oneMonthGroup.items == null) {
                            oneMonthGroup.items = new ArrayList<>();
                        }
                        oneMonthGroup.items.add(file);
                        oneMonthGroup.totalBytes += file.getSize();
                    } else if (age > 3 * 24 * 60 * 60 * 1000L && age < 7 * 24 * 60 * 60 * 1000L) {
                        if (oneWeekGroup == null) {
                            oneWeekGroup = new CleanItemGroup("\u4e00\u5468\u5185", false, null, isVideo);
                        }
                        if (oneWeekGroup.items == null) {
                            oneWeekGroup.items = new ArrayList<>();
                        }
                        oneWeekGroup.items.add(file);
                        oneWeekGroup.totalBytes += file.getSize();
                    } else {
                        if (threeDaysGroup == null) {
                            threeDaysGroup = new CleanItemGroup("\u4e09\u5929\u5185", false, null, isVideo);
                        }
                        if (threeDaysGroup.items == null) {
                            threeDaysGroup.items = new ArrayList<>();
                        }
                        threeDaysGroup.items.add(file);
                        threeDaysGroup.totalBytes += file.getSize();
                    }
                }
                // Adds the groups newest first and skips any bucket that received no file. The
                // first group in the list is then marked selected.
                addGroup(list, threeDaysGroup);
                addGroup(list, oneWeekGroup);
                addGroup(list, oneMonthGroup);
                addGroup(list, threeMonthGroup);
                addGroup(list, earlierGroup);
                if (list.size() > 0) {
                    list.get(0).selected = true;
                }
            }
        }

        return list;
    }


    private void addGroup(List<CleanItemGroup> list, CleanItemGroup group) {
        if (group != null) {
            list.add(group);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending posts, including a delayed result from onDataLoaded, so none of them runs
        // after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    protected void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Shows the grid and the bottom bar, hides the state layout and stops the animation started by
     * showLoading.
     */
    public void showContent() {
        setViewVisible(rcContainer, true);
        setViewVisible(stateLayout, false);
        setViewVisible(bottomContainer, true);
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
        if (progressImage != null) {
            progressImage.clearAnimation();
        }
    }

    private View stateLayout;
    private View noDataView;

    /**
     * Hides the grid and bottom bar and shows the no-data view in place of the progress image. It
     * also stops the loading animation.
     */
    public void showEmpty() {
        setViewVisible(rcContainer, false);
        setViewVisible(noDataView, true);
        setViewVisible(progressImage, false);
        setViewVisible(stateLayout, true);
        setViewVisible(bottomContainer, false);
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
        if (progressImage != null) {
            progressImage.clearAnimation();
        }
    }

    public void showLoading() {
        // The progress image's drawable must be an AnimationDrawable or this cast throws. Keeping
        // the reference lets showContent and showEmpty stop the animation later.
        loadingAnimation = (AnimationDrawable) progressImage.getDrawable();
        loadingAnimation.start();

        setViewVisible(rcContainer, false);
        setViewVisible(progressImage, true);
        setViewVisible(stateLayout, true);
        setViewVisible(bottomContainer, false);
    }

    private void initRecyclerView() {
        getResources().getDimensionPixelOffset(R.dimen.withdraw_list_item_space);
        // Uses four columns. The adapter starts with groups, which is still null at this point,
        // and receives the data later through setData.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        layoutManager.setAutoMeasureEnabled(true);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ImageSelectAdapter(getContext(), groups);
        adapter.setOnItemClickListener(new BaseListAdapter.ItemClickListener<CleanItemGroup>() {
            @Override
            public void onItemClick(BaseListAdapter adapter1, BaseViewHolder holder,
                          int position, CleanItemGroup item) {
                ImageSelectAdapter adapter = (ImageSelectAdapter) adapter1;
                // Tapping a group toggles the selection of the whole group through the adapter.
                if (adapter.isGroupChecked(position)) {
                    adapter.deselectGroup(position);
                } else {
                    adapter.selectGroup(position);
                }
            }
        });
        adapter.setOnItemChildClickListener(new BaseListAdapter.ItemChildClickListener<SpecialCacheCleaner.CacheFile>() {
            @Override
            public void onItemChildClick(BaseListAdapter adapter, BaseViewHolder holder,
                          int groupPosition, int position, SpecialCacheCleaner.CacheFile item) {

            }
        });
        recyclerView.setAdapter(adapter);
    }





}
