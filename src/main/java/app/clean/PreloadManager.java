/*
 * Shared instance that walks the preload config and starts the matching ad loads through
 * AdManager, so they are loading before a screen needs them. Names it does not know are skipped,
 * and a name given twice starts two loads.
 */
package app.clean;

import android.app.Activity;

import com.lannevel.box.home.tinyredpacket.AdDialogActivity;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;

import java.util.List;

/** Loads ahead the ads that the preload config names ("draw_video", "small_red_pack"). */
public class PreloadManager {
    private static final PreloadManager INSTANCE = new PreloadManager();

    public static PreloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * config must not be null. The activity is used only for the screen width handed to the small
     * red packet load.
     */
    public void preload(Activity activity, String[] config) {
        for (String name : config) {
            if ("draw_video".equals(name)) {
                AdManager.getInstance().loadDrawVideoAds(new UnionDrawVideoAd.UnionDrawVideoAdListener() {
                    @Override
                    public void onLoad(List<UnionDrawVideoAd> ads) {
                        Logger.d("PreloadManager", "draw_video preloaded: " + ads.size());
                    }

                    // Load failures are ignored here and not retried.
                    @Override
                    public void onError(int code, String errorMsg) {
                    }
                });
            } else if ("small_red_pack".equals(name)) {
                // Asks for a feed ad as wide as the screen; the two trailing zeros are passed as
                // they stand.
                AdManager.getInstance().loadSmallRedPackAd(new AdDialogActivity.FeedAdCallback() {
                    @Override
                    public void onAdsLoaded(List<UnionFeedAd> ads) {
                        Logger.d("PreloadManager", "small_red_pack preloaded: " + ads.size());
                    }
                }, activity.getResources().getDisplayMetrics().widthPixels, 0, 0);
            }
        }
    }
}
