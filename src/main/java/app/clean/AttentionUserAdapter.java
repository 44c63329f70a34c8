/*
 * Binds a list of user entities to rows, where the follow button's text and selected state both
 * come from is_follow. A tap on the button goes to one OnFollowClickListener as an adapter
 * position. The adapter never changes the follow flag itself, so the listener must update the
 * entity and notify the adapter for the button to redraw.
 */
package app.clean;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannevel.box.home.personal.entity.AttentionUserEntity;
import com.video.xch.R;

import java.util.List;

/** Rows of users: avatar, name, fans and a follow button. */
public class AttentionUserAdapter extends RecyclerView.Adapter<AttentionUserAdapter.UserHolder> {
    public interface OnFollowClickListener {
        void onFollowClick(int position);
    }

    private final Context context;
    private final List<AttentionUserEntity> users;
    private OnFollowClickListener listener;

    public AttentionUserAdapter(Context context, List<AttentionUserEntity> users) {
        this.context = context;
        // Keeps the caller's list itself, so changes to it show only after a notify call.
        this.users = users;
    }

    public void setOnFollowClickListener(OnFollowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserHolder(LayoutInflater.from(context).inflate(R.layout.item_attention_user, parent, false));
    }

    @Override
    public void onBindViewHolder(final UserHolder holder, int position) {
        AttentionUserEntity user = users.get(position);
        holder.name.setText(user.getUser_name());
        holder.fans.setText(context.getString(R.string.attention_fans, user.getTotal_fans()));
        holder.follow.setText(user.isIs_follow() ? R.string.attention_followed : R.string.attention_follow);
        holder.follow.setSelected(user.isIs_follow());
        // The placeholder shows until the avatar arrives and stays if the load fails.
        ImageLoader.display(holder.avatar, user.getHead(), R.drawable.no_login_image);
        // The listener is set again on every bind because holders are reused for other rows.
        holder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reads the position when the tap happens, not when the row was bound, so it
                    // stays right after inserts or removals; it is RecyclerView.NO_POSITION (-1)
                    // while the row is being removed.
                    listener.onFollowClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class UserHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView fans;
        final TextView follow;

        UserHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.user_avatar);
            name = itemView.findViewById(R.id.user_name);
            fans = itemView.findViewById(R.id.user_fans);
            follow = itemView.findViewById(R.id.user_follow);
        }
    }
}
