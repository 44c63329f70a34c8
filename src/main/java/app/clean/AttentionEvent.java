package app.clean;

/** Posted on the EventBus when the user follows or unfollows someone. */
public class AttentionEvent {
    public final int code;
    public String followId;
    public boolean isFollow;

    public AttentionEvent(int code) {
        this.code = code;
    }
}
