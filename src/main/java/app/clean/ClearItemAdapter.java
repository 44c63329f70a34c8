/*
 * Shows recommendation entries as rows of one layout with a title, description, icon and divider.
 * onBindViewHolder delegates to bindItem, which reads the entry at the position, skips null
 * entries, and shows the open label only when the source string contains "finish".
 * ClearRecommendAdapter builds that source by joining the category key with its own source.
 */
package app.clean;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.xch.R;

import java.util.List;

import xch.clear.entry.ClearRecommendEntry;

public class ClearItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<ClearRecommendEntry.DataBeanX.CategoryListBean.DataBean> items;
    /**
     * Must not be null, because bindItem calls contains on it for every row.
     */
    private String source;

    public ClearItemAdapter(List<ClearRecommendEntry.DataBeanX.CategoryListBean.DataBean> infoList, Context context, String source) {
        this.items = infoList;
        this.context = context;
        this.source = source;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.clear_rem_item_adapter, parent, false);
        return new ClearItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ClearItemViewHolder viewHolder = (ClearItemViewHolder) holder;
        bindItem(viewHolder, position);
    }

    private void bindItem(ClearItemViewHolder holder, int position) {
        final ClearRecommendEntry.DataBeanX.CategoryListBean.DataBean item = this.items.get(position);
        if (item == null) return;

        holder.titleView.setText(item.getName());
        holder.descView.setText(item.getDesc());

        // An empty icon skips loading and clears the icon a recycled holder kept.
        if (!TextUtils.isEmpty(item.getIcon())) {
            // The 10 dp value is converted to pixels with this adapter's context before it is
            // passed.
            ImageLoader.load(holder.iconView, item.getIcon(), DensityUtil.dpToPx(context, 10f), 0);
        } else {
            holder.iconView.setImageDrawable(null);
        }
        // Only the last row hides its divider, so the list ends without a trailing line, and a
        // single-item list shows none.
        if (position == items.size() - 1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (item.getType()) {
                    default:
                        break;
                }
            }
        });

        // Example: a key of "a" and a source of "finish_page" give "afinish_page", which shows the
        // label; "finish" may appear anywhere in the string.
        if (source.contains("finish")) {
            holder.openText.setVisibility(View.VISIBLE);
        } else {
            holder.openText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    class ClearItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView titleView;
        private TextView descView;
        private View dividerView;
        private TextView openText;

        public ClearItemViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.img_icon);
            titleView = itemView.findViewById(R.id.tv_title);
            descView = itemView.findViewById(R.id.tv_desc);
            dividerView = itemView.findViewById(R.id.view_line);
            openText = itemView.findViewById(R.id.tv_open);
        }
    }
}
