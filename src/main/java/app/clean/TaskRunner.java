package app.clean;

public class TaskRunner {
    /** A named thread for the job; the caller starts it. */
    public static Thread newThread(String name, Runnable runnable) {
        return new Thread(runnable, name);
    }
}
