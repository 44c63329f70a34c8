/*
 * Shows CacheCleaner.ApkInfo entries as rows inflated from R.layout.clean_item, each with the
 * entry's icon and label, and reports row taps to an ApkClickListener along with the category
 * string fixed at construction. onCreateViewHolder and onBindViewHolder only delegate to
 * createItemHolder and bindHolder. Binding casts to ApkViewHolder, so it relies on every holder
 * coming from createItemHolder. A tap flips the entry's hasApplicationInfo flag before notifying
 * the listener.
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

public class ApkCleanAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<CacheCleaner.ApkInfo> items;
    private ApkClickListener listener;
    private String category;

    public ApkCleanAdapter(Context context, List<CacheCleaner.ApkInfo> items, ApkClickListener listener, String category) {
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
        bindHolder((ApkViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of failing.
        return items == null ? 0 : items.size();
    }

    public ApkViewHolder createItemHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.clean_item, parent, false);
        return new ApkViewHolder(view);
    }

    public void bindHolder(final ApkViewHolder holder, final int position) {
        final CacheCleaner.ApkInfo apkInfo = items.get(position);
        // A null entry binds nothing, so a recycled holder keeps the icon, label and click
        // listener of the row it showed before.
        if (apkInfo != null) {

            holder.iconView.setImageDrawable(apkInfo.icon);
            if (apkInfo.hasApplicationInfo) {

            } else {

            }
            holder.titleView.setText(apkInfo.label);

            // The listener is replaced on every bind, so a recycled row reports the entry now at
            // its position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is changed on the shared ApkInfo object in the caller's list, not
                    // on a copy kept here.
                    apkInfo.hasApplicationInfo = !apkInfo.hasApplicationInfo;
                    if (listener != null) {
                        // The file name is passed in the parameter named packageName; the size is
                        // the entry's own.
                        listener.onItemClick(apkInfo.file.getName(), apkInfo.size, category);
                    }
                }
            });
        }
    }

    public interface ApkClickListener {
        public void onItemClick(String packageName, long size, String type);
    }

    public class ApkViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView titleView;
        private TextView memoryView;
        private ImageView selectView;

        public ApkViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.img_icon);
            titleView = view.findViewById(R.id.tv_title);
            memoryView = view.findViewById(R.id.tv_memory);
            selectView = view.findViewById(R.id.img_select);
        }
    }
}
