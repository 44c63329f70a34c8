package app.clean;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.video.xch.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The task card's guide: a bubble under the card that points the user at it. It opens by itself
 * (auto click) once a day, until it has been shown that day.
 */
public class RedTaskManager {
    private static final RedTaskManager ins = new RedTaskManager();
    private boolean autoClick;
    private PopupWindow guide;

    public static RedTaskManager getIns() {
        return ins;
    }

    /** Reads again whether today's guide is still due. */
    public void refresh() {
        autoClick = !today().equals(PrefsStore.getString("file_red_task", "guide_day", ""));
    }

    public boolean canAutoClick() {
        return autoClick;
    }

    /** Cancels the auto click and closes the guide. */
    public void stopAutoClick() {
        autoClick = false;
        if (guide != null) {
            guide.dismiss();
            guide = null;
        }
    }

    public void showGuide(Context context, View anchor) {
        stopAutoClick();
        PrefsStore.putString("file_red_task", "guide_day", today());
        TextView text = new TextView(context);
        text.setText(R.string.task_guide);
        text.setBackgroundResource(R.color.task_guide_bg);
        guide = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        guide.setOutsideTouchable(true);
        guide.showAsDropDown(anchor);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
