/*
 * Gives the app's shared background pool a second name; both refer to one executor.
 */
package plugin;

import executor.AppExecutors;

import java.util.concurrent.ExecutorService;

/**
 * The background executor that MainActivity hands shares to: the app's one pool.
 */
public class BackgroundExecutor {
    public static final ExecutorService executor = AppExecutors.background;
}
