package com.draravel.deviantart.core;

import java.util.concurrent.Executor;

public class ThreadExecutor implements Executor {

    private ThreadExecutor() {
    }

    /**
     * Shared ThreadExecutor instance to execute runnables.
     */
    public static final Executor THREAD_EXECUTOR = new ThreadExecutor();

    /**
     * Create a new Thread to execute the runnable instance.
     */
    public void execute(Runnable r) {
        // Creates a new thread per runnable, with no pooling. NORM_PRIORITY - 1 is 4, just below
        // normal.
        Thread t = new Thread(r);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }
}
