package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executors shared by the app's plugins.
 */
public class AppExecutors {
    /** Work that must stay off the main thread: queries, file copies. */
    public static final ExecutorService background = Executors.newFixedThreadPool(4);
}
