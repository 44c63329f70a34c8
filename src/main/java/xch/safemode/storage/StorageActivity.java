/*
 * Shows storage use as a pie-chart header with system, app and free slices, above a list of
 * per-plugin sizes and one entry for the host package. loadStorage runs on a plain thread: it
 * gathers PluginStorage stats and FileSizes volume snapshots, stores the results in items and the
 * three byte fields, and then hands control back to the UI thread. There, showStorage fills the
 * adapter and animates the chart. Tapping a row opens StorageDetailActivity for that entry, and a
 * RESULT_OK return reloads everything.
 */
package xch.safemode.storage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.video.xch.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import app.clean.FileSizes;
import app.clean.PluginEntry;
import app.clean.PluginStorage;

public class StorageActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    StoragePieChart pieChart;
    private ListView listView;
    private View loadingView;
    /**
     * Replaced wholesale by the loader thread and read by showStorage on the UI thread after
     * runOnUiThread.
     */
    private LinkedList<PluginEntry> items;
    private ArrayAdapter<PluginEntry> adapter;
    /**
     * These three byte totals are written by the loader thread and used as the pie chart's slice
     * weights.
     */
    private long systemBytes;
    private long appBytes;
    private long idleBytes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new LinkedList<>();
        setContentView(R.layout.storage);

        listView = findViewById(R.id.lv_main);
        loadingView = findViewById(R.id.fl_loading);

        // Resource id 0 is passed because getView inflates storage_item itself.
        adapter = new ArrayAdapter<PluginEntry>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Looks up the child views once per inflated row and caches them on the row's tag,
                // so recycled rows skip findViewById.
                if (convertView == null) {
                    convertView = LayoutInflater.from(StorageActivity.this).inflate(R.layout.storage_item, parent, false);
                    holder = ViewHolder.create(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                PluginEntry item = getItem(position);

                // Plugin entries built in loadStorage get no label or icon, so they fall back to
                // the package name and the default activity icon. The host entry has both set.
                if (item.label != null) {
                    holder.name.setText(item.label);
                } else {
                    holder.name.setText(item.name);
                }

                if (item.icon != null) {
                    holder.icon.setImageDrawable(item.icon);
                } else {
                    holder.icon.setImageDrawable(getPackageManager().getDefaultActivityIcon());
                }

                long totalSize = item.stats.getTotalSize();
                holder.size.setText(FileSizes.formatSize(totalSize));
                return convertView;
            }
        };
        listView.setAdapter(adapter);

        View pieRoot = LayoutInflater.from(this).inflate(R.layout.storage_pie, null);
        pieChart = pieRoot.findViewById(R.id.spc_main);

        // The header is not selectable and takes list position 0, so every row's adapter index is
        // its list position minus one.
        listView.addHeaderView(pieRoot, null, false);
        listView.setOnItemClickListener(this);

        loadStorage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, tapping the first row under the header gives position 1, which maps to
        // adapter item 0.
        PluginEntry item = adapter.getItem(position - 1);
        if (item == null) return;
        // The host-package entry has no detail screen, so taps on it are ignored.
        if (TextUtils.equals(item.name, getPackageName())) return;

        Intent intent = new Intent(this, StorageDetailActivity.class);
        intent.putExtra("packageName", item.name);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail screen sets RESULT_OK after clearing data or cache, or after uninstalling, so
        // the sizes are reloaded.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            loadStorage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadStorage() {
        // Shows the loading view and empties the adapter so stale rows are not shown during the
        // reload.
        loadingView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);
        adapter.clear();

        Thread thread = new Thread() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                List<PluginStorage.PluginStats> allStats = PluginStorage.getAllPluginStats();
                LinkedList<PluginEntry> entries = new LinkedList<>();
                for (PluginStorage.PluginStats pluginStats : allStats) {
                    PluginEntry item = new PluginEntry();
                    item.name = pluginStats.pluginName;
                    item.stats = pluginStats;
                    entries.add(item);
                }

                // The host entry's size is PluginStorage's total storage size, stored as its
                // plugin size.
                long totalPsSize = PluginStorage.getTotalStorageSize();
                PluginEntry item = new PluginEntry();
                item.name = getPackageName();
                ApplicationInfo appInfo = getApplicationInfo();
                try {
                    item.icon = pm.getApplicationIcon(appInfo);
                } catch (Exception e) {
                    item.icon = pm.getDefaultActivityIcon();
                }
                item.label = pm.getApplicationLabel(appInfo);

                PluginStorage.PluginStats stats = new PluginStorage.PluginStats();
                stats.setPluginSize(totalPsSize);
                item.stats = stats;
                entries.addFirst(item);


                // Swaps in the freshly built list; showStorage copies it into the adapter later on
                // the UI thread.
                items.clear();
                items = entries;
                Collections.sort(items, new Comparator<PluginEntry>() {
                    @Override
                    public int compare(PluginEntry lhs, PluginEntry rhs) {
                        return compareEntries(lhs, rhs);
                    }

                    // Sorts by size, largest first, and equal sizes compare as 0. For example, 5
                    // MB against 2 MB returns -1, so the 5 MB entry comes first.
                    int compareEntries(PluginEntry lhs, PluginEntry rhs) {
                        if (lhs.stats.isLargerThan(rhs.stats)) {
                            return -1;
                        } else {
                            return rhs.stats.isLargerThan(lhs.stats) ? 1 : 0;
                        }
                    }
                });

                long pluginBytes = 0;

                FileSizes.StorageSnapshot total = FileSizes.getTotalSnapshot();
                FileSizes.StorageSnapshot data = FileSizes.getDataSnapshot();

                // When the data snapshot matches the total snapshot in both used and free size, it
                // is treated as the same volume and dropped so it is not counted twice. For
                // example, used 10 GB and free 6 GB in both gives totals of 10 and 6, not 20 and
                // 12.
                if (data != null && (data.usedSize == total.usedSize && data.freeSize == total.freeSize)) {
                    data = null;
                }

                long totalFree = total.freeSize + (data == null ? 0 : data.freeSize);
                long totalUsage = total.usedSize + (data == null ? 0 : data.usedSize);

                for (PluginEntry e : items) {
                    pluginBytes += e.stats.getTotalSize();
                }

                appBytes = pluginBytes;
                // Everything used that the plugins do not account for. For example, 10 GB used
                // with 3 GB of plugins gives 7 GB for system.
                systemBytes = totalUsage - appBytes;
                // Idle is the free space, so the three slices add up to the whole volume.
                idleBytes = totalFree;

                // showStorage touches views, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStorage();
                    }
                });
            }
        };

        thread.start();
    }

    @SuppressLint("AnimatorKeep")
    private void showStorage() {
        loadingView.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
        adapter.clear();
        adapter.addAll(items);

        // The size labels are cleared while the slices animate and are filled in onAnimationEnd.
        pieChart.setSystemText(null);
        pieChart.setPluginText(null);
        pieChart.setIdleText(null);

        // The chart starts as one full idle circle before the animation begins.
        pieChart.setIdleWeight(1);
        pieChart.setSystemWeight(0);
        pieChart.setPluginWeight(0);
        pieChart.invalidate();

        // ObjectAnimator finds setSystemWeight(float) on pieChart by reflection from the property
        // name, which is why the AnimatorKeep lint check is suppressed. The byte counts are passed
        // as floats, so only their ratios matter.
        ObjectAnimator systemWeightAnim = ObjectAnimator.ofFloat(pieChart, "systemWeight", 0, systemBytes);
        ObjectAnimator pluginWeightAnim = ObjectAnimator.ofFloat(pieChart, "pluginWeight", 0, appBytes);
        // Idle shrinks from the full sum while the other two slices grow, so the total weight
        // stays constant. With system 7, app 3 and idle 6, idle goes from 16 to 6; at the halfway
        // point the slices are 3.5 + 1.5 + 11 = 16.
        ObjectAnimator idleWeightAnim = ObjectAnimator.ofFloat(pieChart, "idleWeight", systemBytes + appBytes + idleBytes, idleBytes);

        AnimatorSet animatorSet = new AnimatorSet();
        // All three animations share 800 ms and start after a 100 ms delay.
        animatorSet.setDuration(800);
        animatorSet.playTogether(systemWeightAnim, pluginWeightAnim, idleWeightAnim);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pieChart.setSystemText(FileSizes.formatSize(systemBytes));
                pieChart.setPluginText(FileSizes.formatSize(appBytes));
                pieChart.setIdleText(FileSizes.formatSize(idleBytes));
            }
        });
        animatorSet.setStartDelay(100);
        animatorSet.start();
    }


    static class ViewHolder {
        /**
         * Caches one row's views, created by create() and stored on the row's tag.
         */
        ImageView icon;
        TextView name;
        TextView size;

        private ViewHolder() {
        }

        public static ViewHolder create(View view) {
            ViewHolder holder = new ViewHolder();
            holder.icon = view.findViewById(R.id.iv_icon);
            holder.name = view.findViewById(R.id.tv_name);
            holder.size = view.findViewById(R.id.tv_storage);
            return holder;
        }
    }

}
