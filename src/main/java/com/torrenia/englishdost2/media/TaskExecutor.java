/*
 * Runs each submitted task on its own new thread, with no pooling or queue.
 */
package com.torrenia.englishdost2.media;

import java.util.concurrent.Executor;

public class TaskExecutor implements Executor{

    @Override
    public void execute(Runnable r) {
        new Thread(r).start();
    }
}
