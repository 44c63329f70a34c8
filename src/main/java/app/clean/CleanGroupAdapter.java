/*
 * Lists CleanCategory groups, each row a header with a title and select icon above a nested
 * RecyclerView of the group's entries. Checked categories other than "type_photo" can be expanded
 * by tapping the row, and the open or closed state is kept per position in expandedStates so it
 * survives rebinding. "type_app" groups fill the nested list with an AppCleanAdapter over
 * getChildren, and "type_apk" groups with an ApkCleanAdapter over getGroups. Both the select icon
 * and nested taps report to one CleanGroupClickListener, with the category's description as the
 * type.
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

import java.util.ArrayList;
import java.util.List;

public class CleanGroupAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<CleanCategory> items;
    private CleanGroupClickListener listener;
    /**
     * Expanded flag per position, 1 open and 0 closed. It is sized from the constructor's list
     * and grows with a longer list given to setItems.
     */
    private List<Integer> expandedStates = new ArrayList<Integer>();

    /**
     * The list must be non-null here because its size seeds expandedStates, though getItemCount
     * allows null later.
     */
    public CleanGroupAdapter(Context context, List<CleanCategory> items, CleanGroupClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        for (int i = 0; i < items.size(); i++) {
            expandedStates.add(0);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CleanGroupViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * expandedStates only grows: with 3 stored states and a 5-item list, two closed entries are
     * added. A shorter list keeps its extra states, still matched by position.
     */
    public void setItems(List<CleanCategory> items) {
        this.items = items;
        for (int i = expandedStates.size(); i < getItemCount(); i++) {
            expandedStates.add(0);
        }
        notifyDataSetChanged();
    }

    public CleanGroupViewHolder createItemHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.clean_item_adapter, parent, false);
        return new CleanGroupViewHolder(view);
    }

    public void bindHolder(final CleanGroupViewHolder holder, final int position) {
        final CleanCategory category = items.get(position);
        if (category != null) {
            holder.titleView.setText(category.getName());
            // The expander appears only for checked categories whose description is not
            // "type_photo"; getDescription must not return null here.
            if (category.isChecked() && !category.getDescription().equals("type_photo")) {
                holder.developView.setVisibility(View.VISIBLE);
                // Reads the saved state by position, so states stay attached to positions, not
                // categories, when setItems reorders the list.
                if (expandedStates.get(position) == 1) {
                    holder.recyclerView.setVisibility(View.VISIBLE);
                    holder.lineView.setVisibility(View.GONE);
                } else {
                    holder.recyclerView.setVisibility(View.GONE);
                    holder.lineView.setVisibility(View.VISIBLE);
                }

                // The listener is set on itemView; the other branch clears it for recycled rows.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's current visibility, not expandedStates, decides which way the
                        // toggle goes.
                        if (holder.recyclerView.getVisibility() == View.VISIBLE) {
                            holder.recyclerView.setVisibility(View.GONE);
                            holder.lineView.setVisibility(View.VISIBLE);
                            // The record is kept so rebinding restores the choice;
                            // notifyDataSetChanged then rebinds everything from expandedStates.
                            expandedStates.set(position, 0);
                        } else {
                            holder.recyclerView.setVisibility(View.VISIBLE);
                            holder.lineView.setVisibility(View.GONE);
                            expandedStates.set(position, 1);
                        }
                        // Redraws every row, which rebinds this one from expandedStates as well.
                        notifyDataSetChanged();
                    }
                });
            } else {
                holder.developView.setVisibility(View.GONE);
                // Clearing the listener stops a recycled row from keeping an expand handler from a
                // checked category.
                holder.itemView.setOnClickListener(null);
                holder.recyclerView.setVisibility(View.GONE);
            }
            
            if (category.isExpanded()) {

            }

            holder.selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Sends "none" when the category reports expanded and "all" otherwise,
                        // always with size 0 and the description as the type.
                        listener.onAction(category.isExpanded() ? "none" : "all", 0, category.getDescription());
                    }
                }
            });

            // A new nested adapter is made on each bind. Categories with no children or another
            // description set none here, so a reused nested list keeps its old adapter.
            if (category.getChildren() != null && category.getChildren().size() > 0 && category.getDescription().equals("type_app")) {
                AppCleanAdapter appCleanAdapter = new AppCleanAdapter(context, category.getChildren(), new AppCleanAdapter.AppClickListener() {
                    @Override
                    public void onItemClick(String packageName, long size, String type) {
                        if (listener != null) {
                            // The nested row's package name is passed on as the action, with size
                            // 0.
                            listener.onAction(packageName, 0, category.getDescription());
                        }
                    }
                }, category.getDescription());
                holder.recyclerView.setAdapter(appCleanAdapter);
                CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(context);
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                holder.recyclerView.setNestedScrollingEnabled(false);
                holder.recyclerView.setFocusable(false);
                holder.recyclerView.setFocusableInTouchMode(false);
                holder.recyclerView.setLayoutManager(layoutManager);
            }

            // For APK groups the nested adapter reports each entry's file name, which arrives here
            // as the action.
            if (category.getGroups() != null && category.getGroups().size() > 0 && category.getDescription().equals("type_apk")) {
                ApkCleanAdapter apkCleanAdapter = new ApkCleanAdapter(context, category.getGroups(), new ApkCleanAdapter.ApkClickListener() {
                    @Override
                    public void onItemClick(String packageName, long size, String type) {
                        if (listener != null) {
                            listener.onAction(packageName, 0, category.getDescription());
                        }
                    }
                }, category.getDescription());
                holder.recyclerView.setAdapter(apkCleanAdapter);
                CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(context);
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                holder.recyclerView.setLayoutManager(layoutManager);
                holder.recyclerView.setNestedScrollingEnabled(false);
                holder.recyclerView.setFocusable(false);
                holder.recyclerView.setFocusableInTouchMode(false);
                holder.recyclerView.setNestedScrollingEnabled(false);
            }
        }
    }

    public interface CleanGroupClickListener {
        /**
         * action is "all", "none" or a name from a nested row; type is the category description.
         */
        public void onAction(String action, long size, String type);
    }

    public class CleanGroupViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView totalMemoryView;
        private ImageView selectView;
        private RecyclerView recyclerView;
        private ImageView developView;
        public View lineView;

        public CleanGroupViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_title);
            totalMemoryView = view.findViewById(R.id.tv_total_memory);
            selectView = view.findViewById(R.id.img_select);
            recyclerView = view.findViewById(R.id.recyclerView);
            developView = view.findViewById(R.id.img_develop);
            lineView = view.findViewById(R.id.view_line);
        }
    }
}
