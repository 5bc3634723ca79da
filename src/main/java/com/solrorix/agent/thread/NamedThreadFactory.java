/*
 * Creates the daemon threads for the agent's executors, named after the owner with a counter that
 * is shared across every thread this factory makes.
 */
package com.solrorix.agent.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after its owner, numbered from 1. The threads are daemons, so the agent never
 * keeps the host process alive.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // For owner "X" the threads are named "X-1", "X-2" and so on, and incrementAndGet keeps
        // the numbers unique across threads.
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
