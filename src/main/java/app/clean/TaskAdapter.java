/*
 * RecyclerView adapter that binds TaskEntity items to item_task rows. The list is kept by
 * reference, so the caller's changes show after a notify call. Each bind sets the texts, locks the
 * button of a done task and attaches a click handler that reads the listener field when the click
 * happens, so a listener set later still takes effect.
 */
package app.clean;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannevel.box.home.redtask.entity.TaskEntity;
import com.video.xch.R;

import java.util.List;

/**
 * The task rows: title, description, reward and the task's button. The sign-in and withdraw
 * buttons go to the listener; a task done today shows its button disabled.
 */
public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {
    private final Context context;
    private final List<TaskEntity> tasks;
    private OnTaskClickListener onTaskClickListener;

    public TaskAdapter(Context context, List<TaskEntity> tasks) {
        this.context = context;
        this.tasks = tasks;
    }

    public void setOnTaskClickListener(OnTaskClickListener onTaskClickListener) {
        this.onTaskClickListener = onTaskClickListener;
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskViewHolder(LayoutInflater.from(context).inflate(R.layout.item_task, parent, false));
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        // final so that the click handler below can capture it.
        final TaskEntity task = tasks.get(position);
        holder.title.setText(task.title);
        holder.desc.setText(task.desc);
        // The reward fills the task_reward format string as its argument.
        holder.reward.setText(context.getString(R.string.task_reward, task.reward));
        // Status 1 means done: the button shows the done text and is disabled. Any other status
        // shows the task's own button text and stays enabled.
        holder.button.setText(task.status == 1 ? context.getString(R.string.task_done) : task.button);
        holder.button.setEnabled(task.status != 1);
        // A new handler on each bind replaces the one left from the row's previous task, so a
        // recycled row acts for its current task.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while no listener is set.
                if (onTaskClickListener == null) {
                    return;
                }
                // Only the sign_in and withdraw types react; a click on any other type does
                // nothing.
                if ("sign_in".equals(task.type)) {
                    onTaskClickListener.onSignInClick();
                } else if ("withdraw".equals(task.type)) {
                    onTaskClickListener.onWithdrawClick();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    public interface OnTaskClickListener {
        void onSignInClick();

        void onWithdrawClick();
    }

    /**
     * Finds the row's views once, so binding does not search the layout again.
     */
    static class TaskViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView desc;
        final TextView reward;
        final TextView button;

        TaskViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.task_title);
            desc = itemView.findViewById(R.id.task_desc);
            reward = itemView.findViewById(R.id.task_reward);
            button = itemView.findViewById(R.id.task_button);
        }
    }
}
