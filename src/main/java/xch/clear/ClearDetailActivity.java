/*
 * Lists the match categories that AppCleanManager holds, and puts the rows of its "matching_data"
 * category in order before they are bound. onCreate reads the categories and binds them through
 * initViews. When the manager has no match entry yet, onCreate registers matchListener, starts a
 * match and runs initViews again once the match ends. refreshEntries sorts the category's rows
 * after the first by collected status, and it can hide the rows from the first status-1 row on
 * behind one shared show-more row. The bottom button imports a matched category's rows, and a
 * scroll listener fades in the top bar once the list scrolls past its header.
 */
package xch.clear;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannevel.box.base.AppBoxBaseActivity;
import com.lannevel.box.customview.CustomLinearLayoutManager;
import com.video.xch.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.clean.AppCleanManager;
import app.clean.CleanCategoryAdapter;
import app.clean.DensityUtil;
import app.clean.EventBus;
import app.clean.ImmersionBar;
import app.clean.Logger;
import app.clean.MyCloudManager;
import xch.clear.entry.AppMatchEntry;

public class ClearDetailActivity extends AppBoxBaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private CleanCategoryAdapter adapter;
    /**
     * Categories from AppCleanManager, replaced by matchListener. refreshEntries sorts, removes
     * and inserts rows in place in the data list of the matching_data category, and the adapter is
     * built on this same list.
     */
    private List<AppMatchEntry.CategoryListBean> entries;
    private TextView cleanAllView;
    private final String TAG = ClearDetailActivity.class.getSimpleName();
    private RelativeLayout topContainer;
    private boolean needsRefresh = true;
    /**
     * Static, so one show-more row serves every instance of this screen; it stays null until
     * refreshEntries first reaches ensureShowMoreItem.
     */
    private static AppMatchEntry.CategoryListBean.DataBean showMoreItem = null;
    /**
     * This field and needsRefresh are only assigned; nothing reads them.
     */
    private int pendingStatus = 0x02;
    /**
     * While this is true, refreshEntries neither marks rows hidden nor inserts the show-more row.
     */
    private boolean showMoreDisabled = false;

    @Override
    public String getPageTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clear_detail_activity);
        EventBus.getDefault().register(this);

        entries = AppCleanManager.getInstance().getMatchCategories();
        if (entries != null) Logger.d(TAG, entries.size() + " ");
        initViews();
        if (AppCleanManager.getInstance().hasNoMatchEntry()) {
            // Nothing matched yet: match now, and bind again with the categories when it ends.
            AppCleanManager.getInstance().addListener(matchListener);
            AppCleanManager.getInstance().startMatch();
        }
    }

    /**
     * Created with the activity, before onCreate, so onCreate can register it. onFinished ignores
     * hasData and rebinds with whatever categories the manager now returns.
     */
    private final AppCleanManager.CompleteListener matchListener = new AppCleanManager.CompleteListener() {
        @Override
        public void onFinished(boolean hasData) {
            entries = AppCleanManager.getInstance().getMatchCategories();
            recyclerView.clearOnScrollListeners(); // initViews adds the top bar's listener again
            initViews();
        }
    };

    /**
     * Called from onCreate and again from matchListener, so every step must bear running twice:
     * each call builds a new adapter and sets the click listeners again. refreshEntries runs
     * before the adapter is built, so the first bind already shows the sorted rows and any
     * show-more row.
     */
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        recyclerView = findViewById(R.id.recyvlerview);
        refreshEntries(true, false);
        adapter = new CleanCategoryAdapter(this, entries);
        CustomLinearLayoutManager layout = new CustomLinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(adapter);

        adapter.setActionListener(new CleanCategoryAdapter.CategoryActionListener() {
            @Override
            public void onActionClick(View view) {
                finish();
            }
        });

        adapter.setItemClickListener(new CleanCategoryAdapter.CategoryItemClickListener() {
            @Override
            public void onItemClick(View view) {
            }
        });
        cleanAllView = findViewById(R.id.tv_clean_all);
        cleanAllView.setOnClickListener(this);
        // Must follow the cleanAllView assignment above; while cleanAllView is still null,
        // updateCleanAllButton does nothing.
        updateCleanAllButton();
        topContainer = findViewById(R.id.top_container);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // While the first row is on screen, the top bar stays gone until that row has
                // scrolled more than sectionHeight above the list, and then it fades in linearly.
                // Once any later row is first, the bar is fully shown.
                int pos = layoutManager.findFirstVisibleItemPosition();
                if (pos == 0) {
                    View view = layoutManager.findViewByPosition(pos);
                    // The first row's top is zero or negative as it scrolls up, so negating it
                    // gives how many pixels have left the top.
                    int topY = -view.getTop();
                    int sectionHeight = DensityUtil.dpToPx(ClearDetailActivity.this, 180f);//height of the header section
                    if (topY <= sectionHeight) {
                        topContainer.setVisibility(View.GONE);
                    } else {
                        topContainer.setVisibility(View.VISIBLE);
                        // If 180dp comes to 360 px and the row's top is at -540, topY is 540 and
                        // alpha is (540 - 360) / 360 = 0.5; at topY 720 alpha reaches 1.
                        topContainer.setAlpha((float) (topY-sectionHeight)/sectionHeight);
                    }
                } else {
                    topContainer.setVisibility(View.VISIBLE);
                    topContainer.setAlpha(1);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the uninstall dialogs an import opens, the header and rows bind again with
        // what MyCloudManager now holds as collected.
        updateCleanAllButton();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10001 is handled, and resultCode is not checked, so a cancelled result
        // reloads the sizes too.
        if (requestCode == 10001) {
            //refresh pkg sizes
            AppCleanManager.getInstance().loadPackageSizes(AppCleanManager.getInstance().getMatchData());
        }
    }


    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_clean_all:
                // Imports the whole data list of the first matching_data category that has more
                // than one row, then stops looking; with no such category the click does nothing.
                if (entries != null && entries.size() > 0) {
                    for (AppMatchEntry.CategoryListBean bean : entries) {
                        if ("matching_data".equals(bean.getKey()) && bean.getData().size() > 1) {
                            final List<AppMatchEntry.CategoryListBean.DataBean> dataBeans = bean.getData();
                            //import the matched apps
                            AppCleanManager.getInstance().importApps(dataBeans, "app", true);
                            needsRefresh = false;
                            break;
                        }
                    }
                } else {
                    Logger.d(TAG, "entries is empty");
                }
                break;
        }
    }

    /**
     * Returns at once when both flags are false, so only a true flag lets it reorder. With
     * refreshDirectly, every row is marked shown and no show-more row is added; otherwise the rows
     * from the first status-1 row on are hidden behind the show-more row.
     */
    private void refreshEntries(boolean tagHasShown, boolean refreshDirectly) {
        if (!tagHasShown && !refreshDirectly) return;
        if (null == entries) {
            return;
        }
        if (entries.size() > 0) {
            AppMatchEntry.CategoryListBean matchCategory = null;
            for (AppMatchEntry.CategoryListBean bean : entries) {
                if ("matching_data".equals(bean.getKey())) {
                    matchCategory = bean;
                    break;
                }
            }
            if (null != matchCategory) {
                final List<AppMatchEntry.CategoryListBean.DataBean> dataset = matchCategory.getData();
                // At least two rows are needed, since index 0 is not sorted and a single row after
                // it has nothing to be ordered against.
                if (dataset.size() < 1 + 1) return;//the first item stays in place
                // subList is a view backed by dataset, so sorting it reorders dataset in place
                // from index 1 on while index 0 stays put.
                final List<AppMatchEntry.CategoryListBean.DataBean> userApps = dataset.subList(1, dataset.size());


                // Collections.sort is stable, so rows of equal status keep their order: statuses
                // 1, 0, 1, 0 after the first row come out as 0, 0, 1, 1. With only one row after
                // the first, no comparison runs, and that row's status field keeps its old value.
                Collections.sort(userApps, new Comparator<AppMatchEntry.CategoryListBean.DataBean>() {
                    @Override
                    public int compare(AppMatchEntry.CategoryListBean.DataBean dataBean,
                                       AppMatchEntry.CategoryListBean.DataBean dataBean1) {
                        return compareByStatus(dataBean, dataBean1);
                    }

                    int compareByStatus(AppMatchEntry.CategoryListBean.DataBean dataBean,
                                        AppMatchEntry.CategoryListBean.DataBean dataBean1) {

                        int result = 1;
                        // The import_all and import_none rows count as status 1, and every other
                        // row takes its collected state from MyCloudManager. The hiding loop below
                        // reads the value written into the bean here.
                        int status = ("import_all".equals(dataBean.get_id())
                                || "import_none".equals(dataBean.get_id())) ? 1 : Integer.valueOf(MyCloudManager.getInstance().isCollected(dataBean.get_id()));
                        dataBean.status = status;

                        int otherStatus = ("import_all".equals(dataBean1.get_id())
                                || "import_none".equals(dataBean1.get_id())) ? 1 : Integer.valueOf(MyCloudManager.getInstance().isCollected(dataBean1.get_id()));
                        dataBean1.status = otherStatus;

                        // Ascending order, so rows with higher status values move toward the end.
                        if (status > otherStatus) {
                            result = 1;
                        } else if (status == otherStatus) {
                            result = 0;
                        } else {
                            result = -1;
                        }
                        return result;
                    }
                });
                //remove show more item here
                ensureShowMoreItem();
                // Takes out the show-more row a previous call inserted, so it is not counted while
                // positions are found below; if the row is absent, dataset is left unchanged.
                dataset.remove(showMoreItem);

                int showMorePos = -1;
                boolean hasShowMorePos = false;
                final int length = dataset.size();
                // Take rows r0 to r4 with statuses 0, 0, 0, 1, 1. showMorePos becomes 3, r3 and r4
                // get show = false, and the show-more row is inserted at 3, giving r0, r1, r2,
                // show-more, r3, r4. Rows before showMorePos keep whatever show value they had. A
                // status-1 row at index 0 sets showMorePos to 0 and hides every row.
                for (int i = 0; i < length; i++) {
                    final AppMatchEntry.CategoryListBean.DataBean item = dataset.get(i);
                    if (refreshDirectly) {//show all !
                        item.show = true;
                        continue;
                    }

                    if (showMoreDisabled) {
                        continue;
                    } else {
                        if (item.status == 1 && showMorePos == -1) {
                            showMorePos = i;
                            hasShowMorePos = true;
                        }
                    }

                    if (showMorePos != -1 && i >= showMorePos) {
                        item.show = false;
                    }
                }
                if (!showMoreDisabled && hasShowMorePos && !refreshDirectly) {
                    //insert the 'show more' item before the first hidden item
                    dataset.add(showMorePos, showMoreItem);
                }
            }
        }
    }

    /**
     * Reads only the first category, whatever its key. lay_btn shows when markImportAll returns
     * true. The button text is set to the fixed label only when the summed cached size is zero or
     * less, and otherwise keeps its old text.
     */
    private void updateCleanAllButton() {
        if (cleanAllView != null) {
            boolean showImportAll = false;
            if (entries != null && entries.size() > 0) {
                if (entries.get(0).getData().size() > 1) {
                    showImportAll = AppCleanManager.getInstance().markImportAll(entries.get(0).getData());
                    if (showImportAll) {//only when 'import-all' is showed, check the total cached size
                        long size = AppCleanManager.getInstance().sumCachedSizes(entries.get(0).getData());
                        if (size <= 0) {
                            cleanAllView.setText("全部导入");
                        }
                    }
                }
            }
            findViewById(R.id.lay_btn).setVisibility(showImportAll ? View.VISIBLE : View.GONE);
            // Both flags are false, so refreshEntries returns at its first check.
            refreshEntries(false, false);
        }
    }

    /**
     * The same instance is created once and reused by every screen, so the dataset.remove call in
     * refreshEntries can find it by identity.
     */
    private void ensureShowMoreItem() {
        if (showMoreItem == null) {
            showMoreItem = new AppMatchEntry.CategoryListBean.DataBean();
            showMoreItem.set_id("show_more");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the addListener and register calls from onCreate; removeListener runs even when
        // onCreate never added the listener.
        AppCleanManager.getInstance().removeListener(matchListener);
        EventBus.getDefault().unregister(this);
    }
}
