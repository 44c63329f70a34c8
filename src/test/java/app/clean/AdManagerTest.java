/*
 * Robolectric tests of AdManager. The first loads feed, draw-video and reward-video ads, checks
 * the slot ids and the switch that changes one of them, then plays a reward video against a
 * StubServer and waits for the coin balance. The second turns on the video-page switch and checks
 * that both reward paths post a navigation event instead of calling back. Recorder and TabEvents
 * turn callbacks and bus events into strings, so each test compares a single list. Ad callbacks
 * are queued on the main looper, so each test idles it before asserting.
 */
package app.clean;

import static app.clean.Fixtures.setAdSwitch;
import static app.clean.Fixtures.signInAsTourist;
import static app.clean.Fixtures.startServer;
import static app.clean.Fixtures.stopServer;
import static app.clean.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Only the first test starts a server, so tearDown checks for null.
     */
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) {
            stopServer(server);
        }
    }

    /**
     * Each event is tagged with the reward data passed to loadRewardVideo, so r1 and r2 can be
     * told apart in one shared list.
     */
    static class Recorder implements AdManager.RewardCallback {
        final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        @Override
        public void onRewardFailed(String rewardData) {
            events.add("failed " + rewardData);
        }

        @Override
        public void onRewardClosed(String rewardData) {
            events.add("closed " + rewardData);
        }

        @Override
        public void onRewardComplete(String rewardData) {
            events.add("complete " + rewardData);
        }
    }

    public static class TabEvents {
        public final List<String> events = new ArrayList<>();

        @EventSubscribe
        public void onEvent(NavigationEvent event) {
            events.add(event.code + " " + event.payload);
        }
    }

    @Test
    public void loadsAdsPlaysRewardVideosAndPaysTheReward() throws Exception {
        AdManager ads = AdManager.getInstance();
        ads.initAdSdk();

        List<List<UnionFeedAd>> feeds = new ArrayList<>();
        ads.loadSmallRedPackAd(feeds::add, 300, 1, 0);
        final List<UnionDrawVideoAd> draws = new ArrayList<>();
        ads.loadDrawVideoAds(new UnionDrawVideoAd.UnionDrawVideoAdListener() {
            @Override
            public void onLoad(List<UnionDrawVideoAd> loaded) {
                draws.addAll(loaded);
            }

            @Override
            public void onError(int code, String errorMsg) {
                fail(errorMsg);
            }
        });
        List<String> events = new ArrayList<>();
        ads.loadRewardVideo(new Recorder(events), AdManager.getRewardVideoSlotId(), "r1");
        // Slot 0 is expected to fail, giving "failed r2" after r1's complete and closed.
        ads.loadRewardVideo(new Recorder(events), 0, "r2");
        // Runs the callbacks queued on the main looper; without it the lists would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, feeds.size());
        assertEquals(1, feeds.get(0).size());
        assertEquals(3, draws.size());
        assertEquals(Arrays.asList("complete r1", "closed r1", "failed r2"), events);

        assertEquals(75100, AdManager.getRewardVideoSlotId());
        assertEquals(74100, AdManager.getDrawVideoSlotId());
        assertEquals(72100, AdManager.getSmallRedPackSlotId());
        setAdSwitch("new_slot_enabled", true);
        assertEquals(72106, AdManager.getSmallRedPackSlotId());
        assertEquals(3, AdManager.getAdSlotPosition(74100));

        // The payout needs a server and a tourist sign-in; the balance starts at 0 and the test
        // polls until it reaches 300.
        server = startServer();
        signInAsTourist();
        final UserAccountManager account = UserAccountManager.getInstance();
        assertEquals(0, account.getGoldCoinBalance());
        AdManager.playRewardVideo(AdManager.getRewardVideoSlotId(), "sign_ad");
        waitFor(() -> account.getGoldCoinBalance() == 300);
    }

    @Test
    public void videoPageSwitchSendsBothRewardPathsToTheVideoTab() throws Exception {
        setAdSwitch("video_page_enabled", true);
        AdManager.getInstance().initAdSdk();
        TabEvents tabs = new TabEvents();
        // Registered before the reward calls so both events are caught; the finally block
        // unregisters it so the default bus keeps no reference after the test.
        EventBus.getDefault().register(tabs);
        try {
            List<String> events = new ArrayList<>();
            AdManager.getInstance().loadRewardVideo(new Recorder(events), AdManager.getRewardVideoSlotId(), "r");
            AdManager.playRewardVideo(AdManager.getRewardVideoSlotId(), "sign_ad");
            shadowOf(Looper.getMainLooper()).idle();
            // Both the load and the play send code 2 with key_video_page, while the Recorder hears
            // nothing.
            assertEquals(Arrays.asList("2 key_video_page", "2 key_video_page"), tabs.events);
            assertTrue(events.isEmpty());
        } finally {
            EventBus.getDefault().unregister(tabs);
        }
    }
}
