/*
 * Lists packages, one row per PackageData, showing the label and icon loaded through the
 * PackageManager and, in mode 1, a formatted size. Tapping a row reports the entry's index,
 * PackageInfo and size to the listener given at construction.
 */
package app.clean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.xch.R;

import java.util.List;

public class PhoneQuickenAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<PackageData> items;
    private OnQuickenSelectListener listener;
    /**
     * Only 1 is checked: it adds the size text, and any other value never writes the memory text.
     */
    private int mode = 0;

    public PhoneQuickenAdapter(Context context, List<PackageData> infoList, OnQuickenSelectListener listener, int mode) {
        this.context = context;
        this.items = infoList;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder returns a QuickenViewHolder for every view type.
        bindHolder((QuickenViewHolder) holder, position);
    }

    public QuickenViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.phone_quicken_adapter, parent, false);
        return new QuickenViewHolder(itemView);
    }

    public void bindHolder(QuickenViewHolder holder, int position) {
        final PackageData data = items.get(position);
        if (data == null) {
            return;
        }
        if (data.getIndex() == 0) {
        }
        // The label and icon are loaded from applicationInfo on each bind, which needs
        // getPackageInfo() to carry a non-null applicationInfo.
        ApplicationInfo appInfo = data.getPackageInfo().applicationInfo;
        PackageManager pm = context.getPackageManager();
        holder.titleView.setText(appInfo.loadLabel(pm));
        holder.iconView.setImageDrawable(appInfo.loadIcon(pm));
        if (mode == 1) {
            holder.memoryText.setText(FileSizes.formatSize(data.getSize()));
        }
        // The last row swaps the divider for the bottom view, and every other row shows the
        // divider and hides the bottom view.
        if (position == items.size() - 1) {
            holder.dividerView.setVisibility(View.GONE);
            holder.bottomView.setVisibility(View.VISIBLE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.bottomView.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, and the entry's index is passed as the type argument
                // of onSelected.
                if (listener != null) {
                    listener.onSelected(data.getIndex(), data.getPackageInfo(), data.getSize());
                }

                if (data.getIndex() == 1) {
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public interface OnQuickenSelectListener {
        void onSelected(int type, PackageInfo packageInfo, long size);
    }

    public class QuickenViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private ImageView selectView;
        private TextView titleView;
        private View bottomView;
        private View dividerView;
        private TextView memoryText;

        public QuickenViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.img_icon);
            selectView = itemView.findViewById(R.id.img_select);
            titleView = itemView.findViewById(R.id.tv_title);
            bottomView = itemView.findViewById(R.id.view_bottom);
            dividerView = itemView.findViewById(R.id.view_line);
            memoryText = itemView.findViewById(R.id.tv_memory);

        }
    }
}
