/*
 * Stand-in for the game's thread tool library, which can't be had here: one worker thread that
 * runs the tasks in the order they are handed in.
 */
package cn.kkk.tools.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {

    private static ThreadManager mInstance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized ThreadManager getInstance() {
        if (mInstance == null) {
            mInstance = new ThreadManager();
        }
        return mInstance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
