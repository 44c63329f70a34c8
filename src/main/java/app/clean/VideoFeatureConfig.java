package app.clean;

import com.video.xch.R;

public class VideoFeatureConfig {
    /** Whether the video feature's look is on, from the app's settings. */
    public static boolean isEnabled() {
        return AppContext.get().getResources().getBoolean(R.bool.video_feature_enabled);
    }
}
