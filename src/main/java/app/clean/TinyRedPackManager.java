/*
 * Shared singleton holding one CountDownTimer and whether the packet is available. setCallback
 * starts the timer the first time. Later calls, while it runs or after it has finished, only ask
 * the new callback to refresh. Ticks and the end go to whichever callback is current, and release
 * detaches the callback and stops the timer.
 */
package app.clean;

import android.os.CountDownTimer;

import com.video.xch.R;

/** Counts down to the next tiny red packet (its length from the settings); when it runs out, the packet is available. */
public class TinyRedPackManager {
    public interface Callback {
        void onCountDown(long millisUntilFinished);

        void onFinish();

        void refreshData();
    }

    private static final TinyRedPackManager INSTANCE = new TinyRedPackManager();
    private Callback callback;
    private CountDownTimer timer;
    /**
     * Set only when the timer finishes; no method here sets it back, so after that no timer starts
     * again.
     */
    private boolean available;

    public static TinyRedPackManager getInstance() {
        return INSTANCE;
    }

    /** Hands the countdown to the callback, starting it when none runs. */
    public void setCallback(Callback callback) {
        this.callback = callback;
        if (timer == null && !available) {
            long length = AppContext.get().getResources().getInteger(R.integer.tiny_red_pack_countdown_ms);
            // Ticks about once a second; for example, a 60000 ms length calls onCountDown about
            // sixty times before onFinish.
            timer = new CountDownTimer(length, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Reads the field, not the captured argument, so a callback swapped in later
                    // gets the ticks and a released one gets none.
                    if (TinyRedPackManager.this.callback != null) {
                        TinyRedPackManager.this.callback.onCountDown(millisUntilFinished);
                    }
                }

                @Override
                public void onFinish() {
                    available = true;
                    // Cleared so that release and setCallback see no running timer.
                    timer = null;
                    if (TinyRedPackManager.this.callback != null) {
                        TinyRedPackManager.this.callback.onFinish();
                    }
                }
            }.start();
        } else if (callback != null) {
            // A null callback skips the refresh.
            callback.refreshData();
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public void release() {
        callback = null;
        if (timer != null) {
            // After release, the next setCallback starts a full new countdown, because available
            // is still false.
            timer.cancel();
            timer = null;
        }
    }
}
