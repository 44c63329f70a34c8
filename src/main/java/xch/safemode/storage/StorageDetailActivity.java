/*
 * Shows one package's storage breakdown, named by the "packageName" extra, and offers clear data,
 * clear cache and uninstall. Each onResume and each confirmed action goes through loadAndRun.
 * loadAndRun hides the content and runs the optional action on a new thread. It then reloads the
 * stats with PluginStorage.getPluginStats and posts updateViews to the UI thread. Each action
 * calls setResult(RESULT_OK) so that StorageActivity reloads its list when this screen closes.
 */
package xch.safemode.storage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.xch.R;

import app.clean.FileSizes;
import app.clean.PluginEntry;
import app.clean.PluginStorage;

public class StorageDetailActivity extends AppCompatActivity implements View.OnClickListener {

    PluginEntry storageItem;
    private String packageName;
    private View contentView;
    private View loadingView;
    private ImageView iconView;
    private TextView nameView;
    private TextView totalView;
    private TextView appView;
    private TextView dataView;
    private TextView cacheView;
    private Button eraseDataButton;
    private Button eraseCacheButton;
    private Button uninstallButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            packageName = intent.getStringExtra("packageName");
        }
        // Calling finish() from onCreate skips onStart and onResume, so loadAndRun never runs
        // against the views that were not set up.
        if (packageName == null) {
            finish();
        } else {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }

            setContentView(R.layout.storage_detail);

            contentView = findViewById(R.id.ll_content);
            loadingView = findViewById(R.id.fl_loading);

            iconView = findViewById(R.id.iv_icon);
            nameView = findViewById(R.id.tv_name);
            totalView = findViewById(R.id.tv_total);
            appView = findViewById(R.id.tv_app);
            dataView = findViewById(R.id.tv_data);
            cacheView = findViewById(R.id.tv_cache);

            eraseDataButton = findViewById(R.id.btn_eraseData);
            eraseCacheButton = findViewById(R.id.btn_eraseCache);
            uninstallButton = findViewById(R.id.btn_uninstall);

            eraseDataButton.setOnClickListener(this);
            eraseCacheButton.setOnClickListener(this);
            uninstallButton.setOnClickListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen; any result already set still reaches the caller.
                finish();
                result = false;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including returns from other screens.
        loadAndRun(null);
    }

    private void loadAndRun(final Runnable action) {
        contentView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                // The action runs on the worker thread before the stats are read, so the reload
                // reflects its change. If the action finished the activity, as uninstall does, the
                // reload is skipped.
                if (action != null) action.run();
                if (isFinishing()) return;

                PluginEntry pluginEntry = new PluginEntry();
                PluginStorage.PluginStats stats = PluginStorage.getPluginStats(packageName);
                pluginEntry.name = stats.pluginName;
                pluginEntry.stats = stats;

                // Written on the worker thread and read by updateViews on the UI thread after
                // runOnUiThread.
                storageItem = pluginEntry;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                    }
                });
            }
        };
        thread.start();
    }

    private void updateViews() {
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.INVISIBLE);

        // With no stats left to show, the screen closes instead of displaying zeros.
        if (storageItem == null || storageItem.stats.isEmpty()) {
            finish();
            return;
        }

        // Falls back to the package name and the default activity icon when the label or icon is
        // null.
        if (storageItem.label != null) {
            nameView.setText(storageItem.label);
        } else {
            nameView.setText(storageItem.name);
        }

        if (storageItem.icon != null) {
            iconView.setImageDrawable(storageItem.icon);
        } else {
            iconView.setImageDrawable(getPackageManager().getDefaultActivityIcon());
        }

        PluginStorage.PluginStats stats = storageItem.stats;

        // The total excludes cache. For example, a 50 MB total with 8 MB of cache shows 42 MB.
        totalView.setText(FileSizes.formatSize(stats.getTotalSize() - stats.getCacheSize()));

        appView.setText(FileSizes.formatSize(stats.getPluginSize() + stats.getDalvikSize()));

        // For example, 20 MB of data plus 5 MB of ps minus 8 MB of cache shows 17 MB.
        dataView.setText(FileSizes.formatSize(stats.getDataSize() + stats.getPsSize() - stats.getCacheSize()));

        cacheView.setText(FileSizes.formatSize(stats.getCacheSize()));

        if (!stats.isPsMissing()) {
            eraseDataButton.setEnabled(true);
        } else {
            // ps 不存在，检查名称和图标是否齐全，如果没有，可由 data 判断
            if (storageItem.label != null && storageItem.icon != null) {
                // With both label and icon present, a zero data size disables erase.
                if (stats.getDataSize() == 0) {
                    eraseDataButton.setEnabled(false);
                } else {
                    eraseDataButton.setEnabled(true);
                }
            } else {
                // Without them, the button follows whether the data is missing.
                if (stats.isDataMissing()) {
                    eraseDataButton.setEnabled(false);
                } else {
                    eraseDataButton.setEnabled(true);
                }
            }
        }

        // The cache button is enabled only while a cache exists.
        if (!stats.isCacheMissing()) {
            eraseCacheButton.setEnabled(true);
        } else {
            eraseCacheButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_eraseData:
                confirmEraseData();
                break;
            case R.id.btn_eraseCache:
                // Clears the cache with no confirmation, on the worker thread, and then reloads
                // the stats.
                loadAndRun(new Runnable() {
                    @Override
                    public void run() {
                        PluginStorage.clearPluginCache(packageName);
                        setResult(RESULT_OK);
                    }
                });
                break;
            case R.id.btn_uninstall:
                confirmUninstall();
                break;
            default:
                break;
        }
    }

    private void confirmEraseData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("要删除应用数据吗?");
        builder.setMessage("系统会永久删除此应用的所有数据。删除的内容包括所有文件、帐户、聊天记录等。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadAndRun(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker thread before the stats are reloaded.
                        PluginStorage.clearPlugin(packageName, true);
                        setResult(RESULT_OK);
                    }
                });
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void confirmUninstall() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Uses the label and icon from the last load stored in storageItem.
        builder.setTitle(storageItem.label);
        builder.setIcon(storageItem.icon);
        builder.setMessage("要卸载此应用吗?");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadAndRun(new Runnable() {
                    @Override
                    public void run() {
                        final ConditionVariable block = new ConditionVariable();

                        // Removes the plugin's files, then lets the wait through.
                        PluginStorage.uninstallPlugin(packageName);
                        block.open();
                        // block() returns at once because open() has already been called.
                        block.block();
                        setResult(RESULT_OK);
                        // setResult comes before finish so the caller receives RESULT_OK.
                        // Finishing here also makes loadAndRun skip its reload.
                        finish();
                    }
                });
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

}
