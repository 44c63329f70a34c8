/*
 * Builds a two-level list. A category whose key is "top" becomes a header of shortcut tiles, and
 * every other category becomes a titled block holding a nested ClearItemAdapter for its entries.
 * Categories arrive through updateCategories, which replaces the list and refreshes it, and
 * setEnabled gates every tile tap and rebinds. The header reads the totals reported by the
 * app-cache and WeChat scanners to pick the texts of two tiles. Tapping those tiles flips flags
 * that stop later rebinds from setting those texts.
 */
package app.clean;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannevel.box.customview.CustomLinearLayoutManager;
import com.video.xch.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import xch.clear.CleanActivity;
import xch.clear.CleanVideoActivity;
import xch.clear.PhoneQuickenActivity;
import xch.clear.entry.ClearRecommendEntry;

public class ClearRecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<ClearRecommendEntry.DataBeanX.CategoryListBean> categories;
    /**
     * When false, the header tiles ignore taps. Listeners read it at tap time, so a change applies
     * at once even to headers that are already bound.
     */
    private boolean enabled = true;
    private String source;
    /**
     * This flag and wechatEnabled start true and are only ever set false, by taps on the video or
     * WeChat tile; once a flag is false, the header no longer writes that tile's default text.
     */
    private boolean videoEnabled = true;
    private boolean wechatEnabled = true;

    public ClearRecommendAdapter(Context context, String source) {
        this.context = context;
        // Starts empty rather than null, so getItemCount and updateCategories work before any data
        // arrives.
        categories = new ArrayList<ClearRecommendEntry.DataBeanX.CategoryListBean>();
        this.source = source;
    }

    @Override
    public int getItemViewType(int position) {
        // Objects.equals accepts a null key, which then gives type 1; any key other than "top"
        // makes a category block.
        boolean isTop = Objects.equals(categories.get(position).getKey(), "top");
        return isTop ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.clear_title_adapter, parent, false);
            return new TopHeaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.clear_rem_adapter, null, false);
            return new CategoryViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's own view type, which getItemViewType set for this position.
        if (holder.getItemViewType() == 0) {
            TopHeaderViewHolder headerViewHolder = (TopHeaderViewHolder) holder;
            bindHeader(headerViewHolder);
        } else {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            bindCategory(categoryViewHolder, position);
        }
    }

    private void bindCategory(CategoryViewHolder holder, int position) {
        final ClearRecommendEntry.DataBeanX.CategoryListBean item = categories.get(position);
        if (item == null) return;

        // Each bind creates a new layout manager and a new nested adapter for this category's
        // data. The key joined with the source becomes the child's source string, which
        // ClearItemAdapter searches for "finish".
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        holder.recyclerView.setLayoutManager(layoutManager);
        ClearItemAdapter adapter = new ClearItemAdapter(item.getData(), context, item.getKey() + source);
        holder.recyclerView.setAdapter(adapter);

        holder.titleView.setText(item.getName());
        // Focus and nested scrolling are turned off so the inner list does not take focus or start
        // nested scrolls of its own.
        holder.recyclerView.clearFocus();
        holder.recyclerView.setFocusable(false);
        holder.recyclerView.setFocusableInTouchMode(false);
        holder.recyclerView.setNestedScrollingEnabled(false);

        // The bottom view shows only under the last category, and only when the source contains
        // "home". Example: with three categories and source "home", only position 2 shows it.
        if (position == categories.size() - 1 && source.contains("home")) {
            holder.bottomView.setVisibility(View.VISIBLE);
        } else {
            holder.bottomView.setVisibility(View.GONE);
        }
    }

    private void bindHeader(TopHeaderViewHolder holder) {
        // Each tile checks enabled at tap time, not at bind time.
        holder.cleanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enabled) {
                    CleanActivity.startActivity(context, "垃圾清理");
                }
            }
        });
        holder.managerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enabled) {
                }
            }
        });
        holder.quickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enabled) {
                    context.startActivity(new Intent(context, PhoneQuickenActivity.class));
                }
            }
        });
        // The WeChat tile only clears wechatEnabled and starts no activity.
        holder.wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enabled) {
                    wechatEnabled = false;
                }
            }
        });
        // Clears videoEnabled before opening the video cleaning screen, so later binds stop
        // writing this tile's default text.
        holder.videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enabled) {
                    videoEnabled = false;
                    CleanVideoActivity.startActivity(context, "短视频清理");
                }
            }
        });

        // The default texts are written only when the scanner total is 0 and the tile has not been
        // tapped; otherwise the texts are left as they are.
        if (AppCacheScanner.getInstance().getTotalSize() == 0 && videoEnabled) {
            holder.videoCleanText.setText("清理视频缓存垃圾");
        }
        if (WeChatCacheScanner.getInstance().getTotalSize() == 0 && wechatEnabled) {
            holder.wechatCleanText.setText("清理微信聊天垃圾");
        }

    }

    @Override
    public int getItemCount() {
        return categories == null ? 0 : categories.size();
    }

    public void updateCategories(List<ClearRecommendEntry.DataBeanX.CategoryListBean> infoList) {
        // Clearing and then adding keeps the same list object. infoList must not be null, or
        // addAll throws.
        if (categories != null) categories.clear();
        categories.addAll(infoList);
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        // notifyDataSetChanged rebinds every row so the headers are bound again with the new
        // value.
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {

        private RecyclerView recyclerView;
        private TextView titleView;
        private View bottomView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.recyvlerview);
            titleView = itemView.findViewById(R.id.tv_title);
            bottomView = itemView.findViewById(R.id.view_bottom);
        }
    }

    public class TopHeaderViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout cleanLayout;
        private LinearLayout managerLayout;
        private LinearLayout quickLayout;
        private RelativeLayout wechatLayout;
        private RelativeLayout videoLayout;
        private TextView videoCleanText;
        private TextView wechatCleanText;

        public TopHeaderViewHolder(View itemView) {
            super(itemView);
            cleanLayout = itemView.findViewById(R.id.lay_clean);
            managerLayout = itemView.findViewById(R.id.lay_manager);
            quickLayout = itemView.findViewById(R.id.lay_quick);
            wechatLayout = itemView.findViewById(R.id.lay_wx);
            videoLayout = itemView.findViewById(R.id.lay_video);
            videoCleanText = itemView.findViewById(R.id.tv_video_clean);
            wechatCleanText = itemView.findViewById(R.id.tv_wx_clean);
        }
    }
}
