/*
 * Register scans the subscriber's public methods for @EventSubscribe with exactly one parameter
 * and stores them keyed by the subscriber. Post copies the map under the lock, then, outside the
 * lock, calls each stored method whose parameter type accepts the event, subtypes included. A MAIN
 * method posted from another thread is queued to the main looper; every other call runs at once on
 * the posting thread.
 */
package app.clean;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.ThreadMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The app's event bus: posts reach each registered @EventSubscribe method whose parameter type fits. */
public class EventBus {
    private static final EventBus DEFAULT = new EventBus();
    private final Map<Object, List<Method>> subscribers = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        List<Method> methods = new ArrayList<>();
        for (Method method : subscriber.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventSubscribe.class) && method.getParameterTypes().length == 1) {
                methods.add(method);
            }
        }
        // Registering the same object again replaces its methods; the map holds it until
        // unregister.
        subscribers.put(subscriber, methods);
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public synchronized boolean isRegistered(Object subscriber) {
        return subscribers.containsKey(subscriber);
    }

    public void post(final Object event) {
        Map<Object, List<Method>> snapshot;
        synchronized (this) {
            // The copy lets subscribers register or unregister while events are being delivered. A
            // subscriber removed in the middle of a post still gets the calls left in that pass
            // and any already queued.
            snapshot = new LinkedHashMap<>(subscribers);
        }
        for (final Map.Entry<Object, List<Method>> entry : snapshot.entrySet()) {
            for (final Method method : entry.getValue()) {
                if (!method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                Runnable call = new Runnable() {
                    @Override
                    public void run() {
                        invoke(entry.getKey(), method, event);
                    }
                };
                // Checked per call, so a MAIN subscriber posted to from the main thread runs at
                // once, in order with the others.
                boolean onMain = Looper.myLooper() == Looper.getMainLooper();
                if (method.getAnnotation(EventSubscribe.class).threadMode() == ThreadMode.MAIN && !onMain) {
                    mainHandler.post(call);
                } else {
                    call.run();
                }
            }
        }
    }

    private static void invoke(Object subscriber, Method method, Object event) {
        try {
            method.invoke(subscriber, event);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // A subscriber that throws is logged, and delivery goes on to the rest.
            Logger.logError(e);
        }
    }
}
