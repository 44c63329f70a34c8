/*
 * Binds a list of app entries into RecyclerView rows whose look and button depend on the row's id,
 * its show flag, the adapter's mode and whether the cloud manager reports the app as collected.
 * getItemViewType picks one of three layouts, and onBindViewHolder fills the common detail layout.
 * Summary rows with id import_all or import_none show a total and a bulk button. Other rows show
 * an icon, a size text and a per-app button. Button taps hand items to AppCleanManager.importApps
 * together with the source string, and the size links call the optional storage listener.
 */
package app.clean;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.xch.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xch.clear.entry.AppMatchEntry;

public class AppMatchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<AppMatchEntry.CategoryListBean.DataBean> items;
    /**
     * Mode 1 turns on the collected and not-collected states, the size texts and the uninstall
     * control; any other value shows every row as openable with its own description.
     */
    private int mode;
    /**
     * Passed unchanged to every importApps call.
     */
    private String source;
    /**
     * Optional; when it is null, the tap-to-view size links do nothing.
     */
    private OnStorageClickListener storageListener;

    public AppMatchAdapter(Context context, List<AppMatchEntry.CategoryListBean.DataBean> infoList, int mode, String source) {
        this.context = context;
        this.items = infoList;
        this.mode = mode;
        this.source = source;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 and 2, and any unknown type, share the detail layout; types 3 and 4 get their
        // own layouts but the same holder class.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.detail_item_adapter, parent, false);
            viewHolder = new AppMatchViewHolder(itemView);
        } else if (viewType == 3) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.detail_item_adapter_show_more, parent, false);
            viewHolder = new AppMatchViewHolder(itemView);
        } else if (viewType == 4) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.detail_item_adapter_hide_item, parent, false);
            viewHolder = new AppMatchViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.detail_item_adapter, parent, false);
            viewHolder = new AppMatchViewHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The item is final so the listeners below capture this row's entry; the actionButton,
        // hintView and itemView listeners are replaced on every full bind.
        final AppMatchEntry.CategoryListBean.DataBean item = items.get(position);
        if (item == null) return;
        final AppMatchViewHolder viewHolder = (AppMatchViewHolder) holder;
        // A show_more row only gets a click listener with an empty body and returns before any
        // child view is touched.
        if ("show_more".equals(item.get_id())) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return;
        }
        // Hidden rows (type 4) keep their layout as inflated, and nothing below runs for them.
        if (!item.show) {
            return;
        }
        viewHolder.titleView.setText(item.getName());
        if (!item.show) {
            viewHolder.itemView.setVisibility(View.GONE);
        } else {
            viewHolder.itemView.setVisibility(View.VISIBLE);
        }
        // Only the exact string "1" counts as collected; any other result, null included, takes
        // the not-collected branches. In mode 1 the button tag records which state was drawn, and
        // the action click reads it back.
        String isCollected = MyCloudManager.getInstance().isCollected(item.get_id());
        if (mode == 1) {
            if ("1".equals(isCollected)) {
                viewHolder.actionButton.setTextColor(Color.rgb(47, 162, 255));
                viewHolder.actionButton.setText("打开");
                viewHolder.actionButton.setTag("open");
            } else {
                viewHolder.actionButton.setTextColor(Color.rgb(253, 194, 42));
                viewHolder.actionButton.setText("导入");
                viewHolder.actionButton.setTag("collect");
            }
        } else {
            viewHolder.actionButton.setTextColor(Color.rgb(47, 162, 255));
            viewHolder.actionButton.setText("打开");
            viewHolder.actionButton.setTag("open");
        }
        // Summary rows override the title and the button text set above. The button tag keeps
        // whatever the mode branch set, but the action click checks the id first, so the tag goes
        // unused for these rows.
        if ("import_all".equals(item.get_id()) || "import_none".equals(item.get_id())) {
            viewHolder.hintView.setVisibility(View.VISIBLE);
            viewHolder.descView.setVisibility(View.VISIBLE);
            if ("import_all".equals(item.get_id())) {
                // The whole list is passed, so AppCleanManager computes the total over every row;
                // a total of 0 or less switches to the tap-to-view link instead.
                long totalCachedBytes = AppCleanManager.getInstance().sumCachedSizes(items);
                if (totalCachedBytes > 0) {
                    // Removes any listener left on this recycled view and shows the total.
                    viewHolder.descView.setText("导入后节省" + FileSizes.formatSize(totalCachedBytes));
                    viewHolder.descView.setOnClickListener(null);
                } else {
                    // Html.fromHtml renders the two font tags as a grey prompt followed by a blue
                    // part, and a tap on the text goes to the storage listener.
                    viewHolder.descView.setText(Html.fromHtml("<font color = '#ff878f9a'>导入后可节省手机空间 </font>" +
                            "<font color = '#2fa2ff'>点击查看</font>"));
                    viewHolder.descView
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (storageListener != null) {
                                        storageListener.onStorageClick(v);
                                    }
                                }
                            });
                }
                viewHolder.actionButton.setVisibility(View.VISIBLE);
                viewHolder.actionButton.setText("一键导入");
                viewHolder.actionButton.setTextColor(Color.WHITE);
            } else {
                viewHolder.descView.setText("没有发现可以导入的应用");
                // import_none hides the button, so no bulk import can start from this row.
                viewHolder.actionButton.setVisibility(View.GONE);
            }
            viewHolder.titleView.setText("APP云优化");
        } else {
            // Only non-summary rows load an icon, passing 6 dp converted to pixels for the current
            // density.
            ImageLoader.load(viewHolder.iconView, item.getIcon(), DensityUtil.dpToPx(holder.itemView.getContext(), 6f), 0);
            viewHolder.hintView.setVisibility(View.GONE);
            viewHolder.actionButton.setVisibility(View.VISIBLE);
            if (mode == 1) {
                viewHolder.descView.setVisibility(View.VISIBLE);
                if ("1".equals(isCollected)) {
                    // The uninstall control appears only for collected apps in mode 1, and its
                    // listener uninstalls by the item's package name.
                    viewHolder.uninstallView.setVisibility(View.VISIBLE);
                    if (AppCleanManager.getInstance().getCachedSize(item.getApk_package_name()) > 0) {
                        // Both paths set or clear the click listener on descView, as a recycled
                        // holder may still carry a listener from another row.
                        viewHolder.descView.setText("占用" + FileSizes.formatSize(AppCleanManager.getInstance().getCachedSize(item.getApk_package_name())));
                        viewHolder.descView.setOnClickListener(null);
                    } else {
                        viewHolder.descView.setText(Html.fromHtml("<font color = '#ff878f9a'>占用空间:</font>" +
                                "<font color = '#2fa2ff'>点击查看</font>"));
                        viewHolder.descView
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (storageListener != null) {
                                            storageListener.onStorageClick(v);
                                        }
                                    }
                                });
                    }

                    viewHolder.uninstallView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppCleanManager.getInstance().uninstallApp(item.getApk_package_name());
                            final HashMap<String, Object> map = new HashMap<>();
                            map.put("apk_package_name", item.getApk_package_name());
                        }
                    });
                } else {
                    // Not-collected apps hide the uninstall control and show the space an import
                    // would save, or the tap-to-view link when the cached size is 0 or less.
                    viewHolder.uninstallView.setVisibility(View.GONE);
                    if (AppCleanManager.getInstance().getCachedSize(item.getApk_package_name()) > 0) {
                        viewHolder.descView.setText("导入后节省" + FileSizes.formatSize(AppCleanManager.getInstance().getCachedSize(item.getApk_package_name())));
                        viewHolder.descView.setOnClickListener(null);
                    } else {
                        viewHolder.descView.setText(Html.fromHtml("<font color = '#ff878f9a'>导入后可节省手机空间 </font>" +
                                "<font color = '#2fa2ff'>点击查看</font>"));
                        viewHolder.descView
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (storageListener != null) {
                                            storageListener.onStorageClick(v);
                                        }
                                    }
                                });
                    }
                }
            } else {
                // Outside mode 1 the row text is the item's own description, with no size lookup.
                viewHolder.descView.setVisibility(View.VISIBLE);
                viewHolder.descView.setText(item.getDesc());
            }

        }

        // Only the row at the last list index hides its divider. show_more and hidden rows return
        // earlier, so when one of them is last, every bound row keeps its divider.
        if (position == items.size() - 1) {
            viewHolder.dividerView.setVisibility(View.GONE);
        } else {
            viewHolder.dividerView.setVisibility(View.VISIBLE);
        }

        // An empty listener still makes the hint view clickable, so taps on it stop there and do
        // not trigger the row's click.
        viewHolder.hintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Summary rows import the whole list, passing mode == 1 as a flag.
                if ("import_all".equals(item.get_id()) || "import_none".equals(item.get_id())) {
                    AppCleanManager.getInstance().importApps(items, source, mode == 1);
                } else {
                    // The tag set earlier decides the action. "open" replays a click on the row,
                    // which runs the row listener below; any other tag imports just this item,
                    // wrapped in a one-element list.
                    if ("open".equals(viewHolder.actionButton.getTag())) {
                        viewHolder.itemView.performClick();
                    } else {
                        List<AppMatchEntry.CategoryListBean.DataBean> list = new ArrayList<AppMatchEntry.CategoryListBean.DataBean>();
                        list.add(item);
                        AppCleanManager.getInstance().importApps(list, source, mode == 1);
                    }
                }
            }
        });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Summary rows ignore row taps.
                if (!"import_all".equals(item.get_id()) && !"import_none".equals(item.get_id())) {
                    switch (item.getType()) {
                        case "quick_app":
                        case "applet":
                        default:
                            break;
                    }
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order, so import_all wins even when show is false, and show_more is
        // matched before the show flag. import_none gets type 2 when shown. Example: an item with
        // id show_more and show false still gets type 3.
        AppMatchEntry.CategoryListBean.DataBean item = items.get(position);
        if ("import_all".equals(item.get_id())) {
            return 1;
        } else if ("show_more".equals(item.get_id())) {
            return 3;
        } else if (!item.show) {
            return 4;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so no bind ever runs against it.
        return items == null ? 0 : items.size();
    }

    /**
     * Can be set after construction. The click handlers read the field at tap time, so rows bound
     * earlier also use the new listener.
     */
    public void setStorageClickListener(OnStorageClickListener listener) {
        this.storageListener = listener;
    }

    public interface OnStorageClickListener {
        void onStorageClick(View v);
    }

    /**
     * One holder class serves all three layouts. Because show_more and hidden rows return before
     * touching any child view, only rows of the detail layout use these fields.
     */
    public class AppMatchViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView titleView;
        private TextView descView;
        private TextView actionButton;
        private ImageView hintView;
        private View dividerView;
        private TextView uninstallView;

        public AppMatchViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.img_icon);
            titleView = itemView.findViewById(R.id.tv_title);
            descView = itemView.findViewById(R.id.tv_desc);
            actionButton = itemView.findViewById(R.id.tv_btn);
            hintView = itemView.findViewById(R.id.img_hint);
            dividerView = itemView.findViewById(R.id.view_line);
            uninstallView = itemView.findViewById(R.id.tv_uninstall);
        }
    }
}
