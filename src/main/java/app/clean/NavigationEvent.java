package app.clean;

/** Posted on the EventBus for HomeActivity: what to do (code) and with what (payload, e.g. a tab key). */
public class NavigationEvent {
    public final int code;
    public final String payload;

    public NavigationEvent(int code, String payload) {
        this.code = code;
        this.payload = payload;
    }
}
