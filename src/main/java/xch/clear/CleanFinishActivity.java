/*
 * Shows the result page after a clean: the title and a cleaned amount arrive as intent extras, and
 * an amount of zero or less replaces the percent text with a fixed message. onCreate sets up the
 * views, then posts a request to a remote endpoint. A successful JSON response is parsed with
 * Gson, and its category list goes to ClearRecommendAdapter. The loading flag blocks a second
 * request until the first one succeeds or fails.
 */
package xch.clear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melneza.retrofithttp.RetrofitHttpManager;
import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;
import com.google.gson.Gson;
import com.lannevel.box.base.AppBoxBaseActivity;
import com.lannevel.box.customview.CustomLinearLayoutManager;
import com.video.xch.R;

import app.clean.ClearRecommendAdapter;
import app.clean.Logger;
import app.clean.ImmersionBar;
import xch.clear.entry.ClearRecommendEntry;

public class CleanFinishActivity extends AppBoxBaseActivity implements View.OnClickListener {

    private static String TAG = "CleanFinishActivity";
    private String type;
    private TextView title;
    private TextView percent;
    private long memory;
    private RecyclerView recommendList;
    private ClearRecommendAdapter adapter;

    /**
     * 开始页面
     *
     * @param context {@link Activity}
     * @param type    页面标题
     * @param memory  清理的内存大小
     */
    public static void startActivity(Activity context, String type, long memory) {
        // No NEW_TASK flag is set here, so this relies on the Activity context that the parameter
        // type requires.
        Intent intent = new Intent(context, CleanFinishActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("memory", memory);
        context.startActivity(intent);
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    public String getPageTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clean_finish_activity);
        type = getIntent().getStringExtra("type");
        // Defaults to 0 when the extra is absent, which leads to the fixed message in initViews.
        memory = getIntent().getLongExtra("memory", 0);

        initViews();
        loadRecommendations();
    }


    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        title = findViewById(R.id.title);
        title.setText(type);

        recommendList = findViewById(R.id.tv_recycler);
        // Nested scrolling is turned off and focus is removed, so the list does not pass scrolls
        // on as nested scrolling and cannot take focus when the page opens.
        recommendList.setNestedScrollingEnabled(false);
        recommendList.clearFocus();
        recommendList.setFocusable(false);
        recommendList.setFocusableInTouchMode(false);
        adapter = new ClearRecommendAdapter(this, "_finish");
        recommendList.setAdapter(adapter);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recommendList.setLayoutManager(layoutManager);

        percent = findViewById(R.id.tv_percent);
        // Text is set here only in this case; otherwise the percent view keeps the text from the
        // layout.
        if (memory <= 0) {
            percent.setText("手机速度已达最佳\n快来体验更多炫酷功能");
        }
    }

    /**
     * Guards loadRecommendations so that a request already in flight is not sent again; both
     * success and error reset it.
     */
    private boolean loading = false;

    private void loadRecommendations() {
        if (!loading) {

            loading = true;
            RetrofitHttpManager.post("http://recommend.example/user/behaviors/config").
                    execute(new SimpleCallBack<String>() {
                        @Override
                        public void onSuccess(String result) {
                            Logger.log(TAG, "getData onSuccess result=" + result);
                            // Reset before parsing, so a response that fails to parse still allows
                            // a later request.
                            loading = false;
                            // Any exception from parsing the result or from missing data in it is
                            // caught and logged, and the list stays as it was.
                            try {
                                ClearRecommendEntry entry = new Gson().fromJson(result, ClearRecommendEntry.class);
                                adapter.updateCategories(entry.getData().getCategory_list());
                            } catch (Exception e) {
                                Logger.log(TAG, e.getMessage());
                            }
                        }

                        @Override
                        public void onError(ApiException e) {
                            Logger.log(TAG, "getData onError e=" + e.getMessage());
                            loading = false;
                        }
                    });
        }
    }


    /**
     * Only delegates to the superclass.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

}
