/*
 * Flattens groups into RecyclerView positions. Each position is resolved by walking the groups in
 * order and subtracting each group's header, children and footer until the position falls inside
 * one. The subclass supplies counts, layouts and bindings through the abstract methods, and the
 * base supplies the view types, the click wiring and the grid span lookup. Every type lookup and
 * bind repeats this walk, so its cost grows with the number of groups.
 */
package app.clean;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Grouped list: each group lays out its header, its children and its footer, one after another.
 * The subclass gives the counts, layouts and bindings; a tap on a header reaches the
 * ItemClickListener, a tap on a child the ItemChildClickListener.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_CHILD = 2;
    private static final int TYPE_FOOTER = 3;

    public interface ItemClickListener<T> {
        void onItemClick(BaseListAdapter adapter, BaseViewHolder holder, int groupPosition, T item);
    }

    public interface ItemChildClickListener<C> {
        void onItemChildClick(BaseListAdapter adapter, BaseViewHolder holder, int groupPosition, int position, C item);
    }

    protected Context context;
    private List<T> items;
    private ItemClickListener<T> itemClickListener;
    private ItemChildClickListener itemChildClickListener;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        setData(items);
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int group);

    public abstract boolean hasHeader(int group);

    public abstract boolean hasFooter(int group);

    public abstract int getHeaderLayoutId(int viewType);

    public abstract int getFooterLayoutId(int viewType);

    public abstract int getChildLayoutId(int viewType);

    public abstract void bindHeader(BaseViewHolder holder, int group, T item);

    public abstract void bindFooter(BaseViewHolder holder, int group, T item);

    public abstract void bindChild(BaseViewHolder holder, int group, int child, T item);

    public List<T> getItems() {
        return items;
    }

    public T getItem(int group) {
        return items.get(group);
    }

    public void setData(List<T> items) {
        // A null list becomes an empty one, so getItem and the counts never see null. The list is
        // not copied, and no redraw is requested here.
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /** Refreshes the list after the subclass opened the group. */
    public void expandGroup(int group) {
        // The base keeps no open or closed state and ignores group. The subclass's counts must
        // already reflect the change before the full redraw.
        notifyDataChanged();
    }

    /** Refreshes the list after the subclass closed the group. */
    public void collapseGroup(int group) {
        notifyDataChanged();
    }

    public void setOnItemClickListener(ItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnItemChildClickListener(ItemChildClickListener listener) {
        itemChildClickListener = listener;
    }

    /** {view type, group, child} of a list position; child is -1 for headers and footers. */
    private int[] locate(int position) {
        // Example: two groups, each with a header and 2 children and no footer. For position 4,
        // group 0's header takes it to 3, and 3 is not below 2 children, so it becomes 1. Group
        // 1's header takes it to 0, and 0 is below 2, giving {CHILD, 1, 0}.
        for (int group = 0; group < getGroupCount(); group++) {
            // Thanks to short-circuiting, the post-decrement uses up a slot only when the group
            // has a header; the same holds for the footer below.
            if (hasHeader(group) && position-- == 0) {
                return new int[]{TYPE_HEADER, group, -1};
            }
            int children = getChildCount(group);
            if (position < children) {
                return new int[]{TYPE_CHILD, group, position};
            }
            position -= children;
            if (hasFooter(group) && position-- == 0) {
                return new int[]{TYPE_FOOTER, group, -1};
            }
        }
        // Reached when position is at or beyond the total that getItemCount reports.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getItemCount() {
        // Must count the same slots that locate walks, or binding the last positions throws.
        int count = 0;
        for (int group = 0; group < getGroupCount(); group++) {
            count += (hasHeader(group) ? 1 : 0) + getChildCount(group) + (hasFooter(group) ? 1 : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[0];
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout getters receive the kind constant (1, 2 or 3), not a group, so a subclass can
        // give only one layout per kind.
        int layoutId = viewType == TYPE_HEADER ? getHeaderLayoutId(viewType)
                : viewType == TYPE_FOOTER ? getFooterLayoutId(viewType) : getChildLayoutId(viewType);
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        int[] at = locate(position);
        final int group = at[1];
        final int child = at[2];
        // Headers, footers and children all get the group's item; a child is identified by its
        // index within that item.
        final T item = getItem(group);
        if (at[0] == TYPE_HEADER) {
            // Replaced on every bind so the captured group and item match the holder's current
            // row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(BaseListAdapter.this, holder, group, item);
                    }
                }
            });
            bindHeader(holder, group, item);
        } else if (at[0] == TYPE_FOOTER) {
            // The base sets no click on footers; any click there is the subclass's to bind.
            bindFooter(holder, group, item);
        } else {
            // Set before bindChild, so a click the subclass binds on the row takes its place. The
            // base holds no child items: the listener gets null and reads its own from the group.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemChildClickListener != null) {
                        itemChildClickListener.onItemChildClick(BaseListAdapter.this, holder, group, child, null);
                    }
                }
            });
            bindChild(holder, group, child, item);
        }
    }

    /** In a grid, headers and footers take the whole row. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Only a GridLayoutManager present at attach time gets the lookup; a manager set later
        // keeps its own.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Goes through locate for each position, so spans follow the groups as they
                    // are when the layout runs.
                    return getItemViewType(position) == TYPE_CHILD ? 1 : grid.getSpanCount();
                }
            });
        }
    }
}
