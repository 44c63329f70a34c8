/*
 * Lists installed apps that have a launcher entry and are neither system apps, updated system apps
 * nor the host package, and offers an uninstall confirmation for each row. onViewCreated attaches
 * the adapter and calls loadApps. loadApps scans PackageInfo entries on an AsyncTask worker
 * thread, builds AppInfo rows and sorts them by label, then swaps them into the adapter on the
 * main thread. The listReady flag is true only between onViewCreated and onDestroyView, and it
 * gates setListShown and the scan so list calls are not made without a view. Both row buttons
 * report taps through onListItemClick, which tells them apart by view id.
 */
package xch.safemode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.video.xch.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.clean.AppInfo;

public class SysAppFragment extends ListFragment {

    /**
     * Bound to the looper of the thread that constructs the fragment; loadApps posts through it so
     * setListShown(true) runs after the current message finishes.
     */
    final Handler handler = new Handler();

    private ArrayAdapter<AppInfo> adapter;

    /**
     * Set in onViewCreated and cleared in onDestroyView. It is also read from doInBackground on
     * the worker thread.
     */
    boolean listReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // ArrayAdapter default.
        adapter = new ArrayAdapter<AppInfo>(getActivity(), 0) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Inflates only when no recycled row is offered. A recycled row still holds the
                // previous item's data, which is why every field below is rebound.
                if (convertView == null) {
                    LayoutInflater factory = LayoutInflater.from(getActivity());
                    // Inflated with a null parent, so the root layout params from the XML are not
                    // applied.
                    convertView = factory.inflate(R.layout.safemode_apk_item, null);
                }

                AppInfo appInfo = getItem(position);
                ImageView imageView = convertView.findViewById(R.id.imageView);
                imageView.setImageDrawable(appInfo.icon);

                TextView labelView = convertView.findViewById(R.id.textView1);
                labelView.setText(appInfo.label);

                TextView versionTv = convertView.findViewById(R.id.textView2);
                // For example, versionName "1.2" and versionCode 12 render as "1.2(12)".
                versionTv.setText(String.format("%s(%s)", appInfo.versionName, appInfo.versionCode));

                TextView packageView = convertView.findViewById(R.id.textView);
                packageView.setText(String.format("%s", appInfo.packageInfo.packageName));

                packageView.setVisibility(View.VISIBLE);

                TextView uninstallButton = convertView.findViewById(R.id.button3);
                uninstallButton.setText("卸载");
                // A fresh listener is made on each bind so it captures the current position; a
                // recycled row never reports the item it showed before.
                uninstallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onListItemClick(getListView(), v, position, getItemId(position));
                    }
                });

                final TextView stateButton = convertView.findViewById(R.id.button2);
                // The label depends only on appInfo.enabled; the catch falls back to a third label
                // if reading the item throws.
                try {

                    if (appInfo.enabled) {
                        stateButton.setText("安装中ing");
                    } else {
                        stateButton.setText("等待初始化服务");
                    }
                } catch (Exception e) {
                    stateButton.setText("安装1");
                }

                stateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onListItemClick(getListView(), v, position, getItemId(position));
                    }
                });
                return convertView;
            }
        };
    }

    /**
     * 弹出卸载应用的确认对话框
     */
    private void showUninstallDialog(final AppInfo appInfo) {
        // Reached from the uninstall button branch of onListItemClick.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("警告，你确定要从系统中卸载么？");
        builder.setMessage("警告，你确定要卸载" + appInfo.label + "么？");
        // The uninstall action sits in the dialog's negative slot and cancel in the neutral slot;
        // dismissing the dialog does nothing.
        builder.setNegativeButton("卸载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Builds a "package:<name>" URI, for example "package:com.example.app", and hands
                // it to ACTION_DELETE, so the system uninstaller screen does the removal.
                Uri packageURI = Uri.parse("package:" + appInfo.packageInfo.packageName);
                Intent deleteIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(deleteIntent);
            }
        });
        builder.setNeutralButton("取消", null);
        builder.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before setListShown below, because the override ignores calls while the flag
        // is false.
        listReady = true;

        setListAdapter(adapter);
        setEmptyText("没有在系统中找到apk");

        // Shows the progress state until loadApps has something to show.
        setListShown(false);
        // Clears row clicks so that only the two buttons reach onListItemClick.
        getListView().setOnItemClickListener(null);

        refreshApps();
    }

    @Override
    public void onDestroyView() {
        // Cleared before super.onDestroyView so that later setListShown calls and the background
        // filter stop touching the list.
        listReady = false;
        super.onDestroyView();
    }

    @Override
    public void setListShown(boolean shown) {
        // ListFragment needs its list container to exist, so calls made before onViewCreated or
        // after onDestroyView become no-ops.
        if (listReady) {
            super.setListShown(shown);
        }
    }

    private void refreshApps() {
        loadApps();
    }

    private void loadApps() {
        // execute() runs onPreExecute synchronously on this thread. The posted runnable therefore
        // runs after setListShownNoAnimation(false) and shows the list, with the loading text,
        // before results arrive.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setListShown(true);
            }
        });
        if (listReady) {
            // onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a
            // worker.
            new AsyncTask<Void, Void, List<AppInfo>>() {
                @Override
                protected void onPreExecute() {
                    setEmptyText("正在加载...");
                    setListShownNoAnimation(false);
                    super.onPreExecute();
                }

                @Override
                protected List<AppInfo> doInBackground(Void... params) {
                    final List<AppInfo> apps = new ArrayList<AppInfo>();
                    final List<PackageInfo> installedPackages = getActivity().getPackageManager().getInstalledPackages(0);
                    PackageManager pm = getActivity().getPackageManager();

                    for (PackageInfo pi : installedPackages) {
                        if (pi == null) {
                            continue;
                        }
                        try {
                            final FragmentActivity activity = getActivity();
                            // getActivity returns null once the fragment is detached; the loop
                            // then stops and returns the rows it has so far.
                            if (null == activity) {
                                break;
                            }
                            // 不扫描自己
                            if (TextUtils.equals(pi.packageName, activity.getPackageName()))
                                continue;
                            // 过滤系统应用
                            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                // Any package with FLAG_SYSTEM set is dropped here, whatever its
                                // other flags.
                                continue;
                            }
                            // 不扫描更新的系统应用
                            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                                continue;
                            }
                            //过滤没有界面的应用
                            if (pi != null && listReady && pm.getLaunchIntentForPackage(pi.packageName) != null) {
                                AppInfo appinfo = new AppInfo(pm, pi, pi.applicationInfo.publicSourceDir);
                                apps.add(appinfo);
                            }
                        } catch (Exception e) {
                            // A failure on one package is logged and skipped, so the rest of the
                            // scan continues.
                            e.printStackTrace();
                        }
                    }
                    Collections.sort(apps, new Comparator<AppInfo>() {
                        @Override
                        public int compare(AppInfo lhs, AppInfo rhs) {
                            return compareLabels(lhs, rhs);
                        }

                        int compareLabels(AppInfo lhs, AppInfo rhs) {
                            // Collator.getInstance uses the default locale, so labels sort by
                            // locale rules rather than by raw character codes.
                            return Collator.getInstance().compare(lhs.label, rhs.label);
                        }
                    });
                    return apps;
                }

                @Override
                protected void onPostExecute(List<AppInfo> result) {
                    // Results replace the adapter's rows even when the fragment is hidden. The empty
                    // text and the list are restored only when it is visible.
                    adapter.clear();
                    adapter.addAll(result);
                    if (isVisible()) {
                        setEmptyText("没有在系统中找到apk");
                        setListShown(true);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AppInfo item = this.adapter.getItem(position);
        if (v.getId() == R.id.button2) {
            if (item.enabled) {
            }
        } else if (v.getId() == R.id.button3) {
            // The uninstall button opens the confirmation dialog for that row's app.
            showUninstallDialog(item);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
