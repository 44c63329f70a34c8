/*
 * Gives the app one static entry point for tracking: init sets up the xch components and starts
 * the TrackManager, and the onEvent, onPageResume and onPagePause calls forward to that manager.
 * Calls made before init finishes are cached in three maps, one per call kind, inside
 * dispatchEvent. The first tracking call after init sends its own event and then replays and
 * empties those caches. The tracking calls and dispatchEvent all lock the class, so caching,
 * replay and the flag flip in init never interleave. Upload policy, batch size, session id and
 * common parameters are kept here as static settings.
 */
package com.lannevel.stat.boxtracker.core;

import android.content.Context;
import android.util.Log;

import com.lannevel.stat.boxtracker.constants.StaticsConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import xch.TrackManager;
import xch.TrackConfig;
import xch.TrackerContext;
import xch.ContextHolder;
import xch.EventFilter;
import xch.IdGenerator;

public final class BoxTracker {


    private static HashMap<String, Map<String, String>> pendingEvents;//缓存未初始化已经调用了的onEvent事件
    private static HashMap<String, Map<String, String>> pendingResumes;//缓存未初始化已经调用了的onPageResume事件
    private static HashMap<String, Map<String, String>> pendingPauses;//缓存未初始化已经调用了的onPagePause事件

    /**
     * Generated once when the class loads and never reassigned here, so every call in the process
     * shares one session id.
     */
    private static String sessionId = IdGenerator.generate();

    /**
     * Null until setCommonParams runs.
     */
    private static Map<String, String> commonParams;//公共参数

    public static String getSessionId() {
        return sessionId;
    }

    public static Map<String, String> getCommonParams() {
        return commonParams;
    }


    /**
     * Holds "unknown" until init copies the context's package name.
     */
    public static String packageName = "unknown";

    /**
     * The cached backlog is not replayed here: it waits in the maps until the next tracking call
     * after the flag is set.
     */
    public static void init(Context context, TrackConfig config, boolean debug) {
        packageName = context.getPackageName();
        ContextHolder.init(context);
        TrackerContext.getInstance().init(context);
        TrackManager.getInstance().init(context, config);
        TrackManager.getInstance().start();
        EventFilter.init(context);
        StaticsConfig.DEBUG = debug;
        // Set last, so calls made while init runs are cached instead of sent to a partly set up
        // manager. Set under the class lock, so a tracking call checks the flag and caches or
        // sends its event before or after the change, never across it.
        synchronized (BoxTracker.class) {
            initialized.set(true);
        }
    }


    // default policy is interval
    public static UploadPolicy uploadPolicy = UploadPolicy.UPLOAD_POLICY_INTERVAL;

    /**
     * Null is rejected before anything changes. Only the interval policy triggers a call to the
     * manager; any other value, e.g. realtime, is just stored in the field.
     */
    public static void setUploadPolicy(UploadPolicy policy) {
        if (policy == null) {
            throw new NullPointerException("policy cann't be null");
        }
        uploadPolicy = policy;
        if (uploadPolicy == UploadPolicy.UPLOAD_POLICY_INTERVAL) {
            TrackManager.getInstance().startIntervalUpload();
        }
    }

    public static int getBatchSize() {
        return batchSize;
    }

    /**
     * Only the initializer assigns this, so getBatchSize always returns 50.
     */
    private static int batchSize = 50;

    public enum UploadPolicy {
        UPLOAD_POLICY_REALTIME,
        UPLOAD_POLICY_WIFI_ONLY,
        UPLOAD_POLICY_BATCH,
        UPLOAD_POLICY_INTERVAL,
        UPLOAD_POLICY_DEVELOPMENT,
        UPLOAD_POLICY_WHILE_INITIALIZE,
    }

    //boxTracker是否初始化
   public static AtomicBoolean initialized = new AtomicBoolean(false);

    //通过onPagePause上报event事件
    public static synchronized void onPagePause(Map parameters) {
        // Forwards only when initialized. The dispatchEvent call then either caches this pause or
        // drains the backlog, so the current pause reaches the manager before any cached ones.
        if (initialized.get()) {
            TrackManager.getInstance().onPagePause(parameters);
        }
        dispatchEvent("pagePause", "", parameters);
    }

    //通过onPageResume上报event事件
    public static synchronized void onPageResume(String pageName, Map parameters) {
        // Same flow as onPagePause, with the page name used as the cache key's event part.
        if (initialized.get()) {
            TrackManager.getInstance().onPageResume(pageName, parameters);
        }
        dispatchEvent("pageResume", pageName, parameters);

    }

    //刷新上报埋点
    public static void flush() {
        // Not synchronized and not gated by the flag, so it reaches the manager even before init;
        // cached calls stay in the maps and are not flushed.
        TrackManager.getInstance().flush();
    }

    //通过onEvent上报event事件
    public static synchronized void onEvent(String eventKey, Map<String, String> parameters) {

        // Same order as the page calls: this event is forwarded first, then any cached backlog is
        // replayed.
        if (initialized.get()) {
            TrackManager.getInstance().onEvent(eventKey, parameters);
        }
        dispatchEvent("onEvent", eventKey, parameters);
    }

    /**
     * 设置公共参数
     *
     * @param commonParams
     */
    public static void setCommonParams(Map<String, String> commonParams) {
        // Stores the caller's map itself, so later changes to it show through getCommonParams;
        // passing null clears the parameters.
        BoxTracker.commonParams = commonParams;
    }

    public static void setFilterList(List<String> filterList) {
        EventFilter.setFilterList(filterList);
    }

    //未初始化时缓存数据,初始化之后分发缓存的数据
    private static synchronized void dispatchEvent(String tag, String eventKey, Map<String, String> parameters) {

        // Callers already hold the class lock, so the flag cannot change between this check and
        // the cache or replay below.
        if (!initialized.get()) {
            Log.d("checkBoxTrackerIsInit","isInit = false " + "  tag=" + tag + "  ::eventKey =" + eventKey + "  :::parameters:::" + parameters);
            // Any tag other than the three below is neither cached nor replayed. Each map is
            // created on first use.
            if ("onEvent".equals(tag)) {
                if (pendingEvents == null) {
                    pendingEvents = new HashMap<>();
                }
                // The key is millis, ".", the count cached so far, then "@", then the event key,
                // e.g. "12345.0@click", so two calls in the same millisecond both stay.
                String cacheKey = System.currentTimeMillis() + "." + pendingEvents.size() + "@" + eventKey;
                pendingEvents.put(cacheKey, parameters);

            } else if ("pageResume".equals(tag)) {
                if (pendingResumes == null) {
                    pendingResumes = new HashMap<>();
                }
                String cacheKey = System.currentTimeMillis() + "." + pendingResumes.size() + "@" + eventKey;
                pendingResumes.put(cacheKey, parameters);

            } else if ("pagePause".equals(tag)) {
                if (pendingPauses == null) {
                    pendingPauses = new HashMap<>();
                }
                String cacheKey = System.currentTimeMillis() + "." + pendingPauses.size() + "@" + eventKey;
                pendingPauses.put(cacheKey, parameters);

            }
        } else {

            // Events replay first, then resumes, then pauses. Within one map the HashMap's
            // iteration order decides the order, not the call order. Each map is set to null after
            // replay, so later calls skip this work.
            if (pendingEvents != null && pendingEvents.size() > 0) {

                Iterator<? extends Map.Entry<String, Map<String, String>>> iterator = pendingEvents.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Map<String, String>> entry = iterator.next();
                    String key = entry.getKey();
                    // split drops trailing empty strings, so an empty eventKey gives one element
                    // and that entry is skipped. A key containing "@" is cut at its second "@",
                    // e.g. "12345.0@a@b" sends "a".
                    String[] keyParts = key.split("@");
                    if (keyParts.length > 1) {
                        TrackManager.getInstance().onEvent(keyParts[1], entry.getValue());
                        if (StaticsConfig.DEBUG) {
                            Log.d("checkBoxTrackerIsInit","tag = onEvent" + "   ::eventKey = " + keyParts[1] + "  :::parameters:::" + entry.getValue() + "  key=" + key);
                        }
                    }

                }
                pendingEvents.clear();
                pendingEvents = null;
            }
            if (pendingResumes != null && pendingResumes.size() > 0) {
                Iterator<? extends Map.Entry<String, Map<String, String>>> iterator = pendingResumes.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Map<String, String>> entry = iterator.next();
                    String key = entry.getKey();
                    // The same split rule as for events applies: a resume cached with an empty
                    // page name, e.g. "12345.0@", gives one part and is not replayed.
                    String[] keyParts = key.split("@");
                    if (keyParts.length > 1) {
                        TrackManager.getInstance().onPageResume(keyParts[1], entry.getValue());
                        if (StaticsConfig.DEBUG) {
                            Log.d("checkBoxTrackerIsInit","tag = pageResume" + "   ::eventKey = " + keyParts[1] + "  :::parameters:::" + entry.getValue() + "  key=" + key);
                        }
                    }
                }
                pendingResumes.clear();
                pendingResumes = null;
            }
            if (pendingPauses != null && pendingPauses.size() > 0) {
                Iterator<? extends Map.Entry<String, Map<String, String>>> iterator = pendingPauses.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Map<String, String>> entry = iterator.next();
                    String key = entry.getKey();
                    // The key is not parsed here because onPagePause takes only the parameters;
                    // the key appears only in the debug log.
                    TrackManager.getInstance().onPagePause(entry.getValue());
                    if (StaticsConfig.DEBUG) {
                        Log.d("checkBoxTrackerIsInit","tag = pagePause" + "   ::eventKey = " + key + "  :::parameters:::" + entry.getValue() + "  key=" + key);
                    }
                }
                pendingPauses.clear();
                pendingPauses = null;
            }
        }
    }
}
