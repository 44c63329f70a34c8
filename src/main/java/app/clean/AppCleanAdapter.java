/*
 * Shows CacheCleaner.AppCacheItem entries as rows from R.layout.clean_item with icon and label,
 * and reports taps to an AppClickListener with the category string fixed at construction. The
 * adapter callbacks delegate to createItemHolder and bindHolder. Binding casts to AppViewHolder,
 * which only createItemHolder produces. A tap toggles the item's selected flag, then passes its
 * package name and size on.
 */
package app.clean;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.xch.R;

import java.util.List;

public class AppCleanAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<CacheCleaner.AppCacheItem> items;
    private AppClickListener listener;
    private String category;

    public AppCleanAdapter(Context context, List<CacheCleaner.AppCacheItem> items, AppClickListener listener, String category) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.category = category;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AppViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    public AppViewHolder createItemHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.clean_item, parent, false);
        return new AppViewHolder(view);
    }

    public void bindHolder(final AppViewHolder holder, final int position) {
        final CacheCleaner.AppCacheItem appCacheItem = items.get(position);
        // Null entries are skipped, leaving a recycled holder showing its previous row and click
        // handler.
        if (appCacheItem != null) {

            holder.iconView.setImageDrawable(appCacheItem.icon);
            if (appCacheItem.selected) {

            } else {

            }
            holder.titleView.setText(appCacheItem.label);

            // Set anew on each bind so a reused view reports the item at its current position;
            // when the listener field is null, a tap only changes the flag.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle writes straight into the caller's AppCacheItem, so the owner of
                    // the list sees the new selection.
                    appCacheItem.selected = !appCacheItem.selected;
                    if (listener != null) {
                        listener.onItemClick(appCacheItem.packageName, appCacheItem.size, category);
                    }
                }
            });
        }
    }


    public interface AppClickListener {
        public void onItemClick(String packageName, long size, String type);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView memoryView;
        private ImageView selectView;

        public AppViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.img_icon);
            titleView = view.findViewById(R.id.tv_title);
            memoryView = view.findViewById(R.id.tv_memory);
            selectView = view.findViewById(R.id.img_select);
        }
    }
}
