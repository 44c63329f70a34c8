/*
 * Binds a shared list of SmallVideoEntity items to cover-and-title cells and reports taps by
 * adapter position to one optional listener. The list is held by reference, not copied, so a
 * caller that changes it must then call a notify method.
 */
package app.clean;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannevel.box.home.video.bean.SmallVideoEntity;
import com.video.xch.R;

import java.util.List;

/** A grid of video covers with their titles. */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final List<SmallVideoEntity> videos;
    /**
     * Null until setOnItemClickListener is called; taps are ignored while it is null.
     */
    private OnItemClickListener listener;

    public VideoAdapter(Context context, List<SmallVideoEntity> videos) {
        this.context = context;
        this.videos = videos;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.item_video_cover, parent, false));
    }

    @Override
    public void onBindViewHolder(final VideoHolder holder, int position) {
        SmallVideoEntity video = videos.get(position);
        holder.title.setText(video.getTitle());
        // The cover goes through ImageLoader, with 4dp converted to pixels for this screen's
        // density as its third argument.
        ImageLoader.load(holder.cover, video.getCover(), DensityUtil.dpToPx(context, 4f), 0);
        // A new click listener is set on every bind, so a recycled cell always reports its current
        // item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reads the position when the tap happens, not the one captured at bind time,
                    // so it stays right after items move.
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class VideoHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;

        VideoHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.video_cover);
            title = itemView.findViewById(R.id.video_title);
        }
    }
}
