/*
 * Outer list of AppMatchEntry.CategoryListBean sections, each holding a nested RecyclerView whose
 * AppMatchAdapter lists the section's data. A section keyed "matching_data" uses view type 1 and
 * the clear_detail_adapter layout with a back image. Every other key uses type 2 and
 * clear_detail_adapter2, with a title and a bottom view. Clicks inside the nested lists and on the
 * back image go to the two optional listeners. These are read at click time, so setting them after
 * binding still takes effect.
 */
package app.clean;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannevel.box.customview.CustomLinearLayoutManager;
import com.video.xch.R;

import java.util.List;

import xch.clear.entry.AppMatchEntry;

public class CleanCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<AppMatchEntry.CategoryListBean> items;
    /**
     * Optional; when null, back-image taps are ignored.
     */
    private CategoryActionListener actionListener;
    /**
     * Optional; when null, storage clicks from the nested adapters are ignored.
     */
    private CategoryItemClickListener itemClickListener;

    public CleanCategoryAdapter(Context context, List<AppMatchEntry.CategoryListBean> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // View type 1 comes from getItemViewType for "matching_data"; any other value gets the
        // category layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.clear_detail_adapter, parent, false);
            holder = new MatchingViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.clear_detail_adapter2, parent, false);
            holder = new CategoryViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppMatchEntry.CategoryListBean categoryBean = items.get(position);
        // Keys other than "matching_data" are bound as categories, as getItemViewType inflates them.
        switch (categoryBean.getKey()) {
            case "matching_data":
                bindMatchingGroup(categoryBean, holder);
                break;
            case "app_data":
            case "game_data":
            default:
                bindAppGroup(categoryBean, holder, position);
                break;
        }
    }

    private void bindAppGroup(AppMatchEntry.CategoryListBean categoryBean, RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
        categoryHolder.titleView.setText(categoryBean.getName());
        // The nested adapter gets mode 2 and a type derived from the key: "app_data" contains
        // "app" and gives "app", while "game_data" or any key without "app" gives "game".
        AppMatchAdapter appMatchAdapter = new AppMatchAdapter(context, categoryBean.getData(), 2, categoryBean.getKey().contains("app") ? "app" : "game");
        categoryHolder.recyclerView.setAdapter(appMatchAdapter);
        // A new adapter and layout manager are made on every bind, so the nested list is rebuilt
        // from the bean's current data each time.
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        categoryHolder.recyclerView.setLayoutManager(layoutManager);
        // With nested scrolling off, the inner list moves with the outer one instead of scrolling
        // on its own.
        categoryHolder.recyclerView.setNestedScrollingEnabled(false);
        categoryHolder.recyclerView.setHasFixedSize(true);
        categoryHolder.recyclerView.setFocusable(false);
        appMatchAdapter.setStorageClickListener(new AppMatchAdapter.OnStorageClickListener() {
            @Override
            public void onStorageClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view);
                }
            }
        });
        // Only the last row shows the bottom view, and both branches set visibility because
        // holders are reused across positions. For 3 sections, position 2 shows it and positions 0
        // and 1 hide it.
        if (position == items.size() - 1) {
            categoryHolder.bottomView.setVisibility(View.VISIBLE);
        } else {
            categoryHolder.bottomView.setVisibility(View.GONE);
        }
    }

    private void bindMatchingGroup(AppMatchEntry.CategoryListBean categoryBean, RecyclerView.ViewHolder holder) {
        // When data is null the matching holder is left as it was, including any adapter and
        // back-image handler from an earlier bind.
        if (categoryBean.getData() != null) {
            MatchingViewHolder matchingHolder = (MatchingViewHolder) holder;
            // Matching sections always use mode 1 and the "app" type.
            AppMatchAdapter appMatchAdapter = new AppMatchAdapter(context, categoryBean.getData(), 1, "app");
            matchingHolder.recyclerView.setAdapter(appMatchAdapter);
            CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(context);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            matchingHolder.recyclerView.setLayoutManager(layoutManager);
            matchingHolder.recyclerView.setHasFixedSize(true);
            matchingHolder.recyclerView.setNestedScrollingEnabled(false);
            matchingHolder.recyclerView.setFocusable(false);

            appMatchAdapter.setStorageClickListener(new AppMatchAdapter.OnStorageClickListener() {
                @Override
                public void onStorageClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view);
                    }
                }
            });

            matchingHolder.backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onActionClick(v);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The starting value is always overwritten below. The result must agree with the key test
        // in onBindViewHolder, or the holder casts there fail.
        int type = 1;
        String key = items.get(position).getKey();
        if ("matching_data".equals(key)) {
            type = 1;
        } else {
            type = 2;
        }

        return type;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so no position is ever bound or asked for its type.
        return items == null ? 0 : items.size();
    }

    public class MatchingViewHolder extends RecyclerView.ViewHolder {
        private ImageView backImageView;
        private TextView descView;
        private RecyclerView recyclerView;

        public MatchingViewHolder(View itemView) {
            super(itemView);
            backImageView = itemView.findViewById(R.id.img_back);
            descView = itemView.findViewById(R.id.tv_desc);
            recyclerView = itemView.findViewById(R.id.recyvlerview);
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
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

    /**
     * May be called before or after binding, since the click handlers read the field when clicked.
     */
    public void setActionListener(CategoryActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface CategoryActionListener {
        public void onActionClick(View view);

    }

    public void setItemClickListener(CategoryItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    public interface CategoryItemClickListener {
        public void onItemClick(View view);

    }
}
