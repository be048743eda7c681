/*
 * A lazily created, process-wide thread pool behind a single static execute method. The pool keeps
 * twice the processor count of core threads. It adds threads, up to ten times the processor count,
 * only when its bounded queue is full, and it drops tasks beyond that.
 */
package com.pelvonia.ad.tools;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private final ThreadPoolExecutor executor;

    private static TaskExecutor instance;

    private TaskExecutor() {
        // With 4 processors: 8 core threads, a queue of 40 and at most 40 threads. Extra threads
        // idle for more than 1 second are ended. With DiscardPolicy, a task that arrives while all
        // 40 threads are busy and the queue holds 40 is silently dropped.
        final int coreCount = Runtime.getRuntime().availableProcessors();
        // 给定线程数
        final int coreNum = coreCount * 2;
        // 最大线程数
        final int maxNum = coreCount * 10;

        // ThreadPoolExecutor的构造函数
        executor = new ThreadPoolExecutor(coreNum,
                maxNum,
                1L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(maxNum),
                new ThreadPoolExecutor.DiscardPolicy()
        );
    }

    // 线程池的单例延迟加载模式
    private static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public static void execute(Runnable runnable) {
        // submit wraps the Runnable in a Future that is thrown away, so an exception thrown by the
        // task is stored in that Future and never reported.
        getInstance().executor.submit(runnable);
    }
}
