// Stand-in for the game's thread executor (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

public interface class_2605 {
    /**
     * Runs the task on the executor's thread. Everything here runs on the caller's thread, so the task
     * runs at once; a failure ends up in the returned future, as in the game.
     */
    default ListenableFuture<Object> method_6635(Runnable task) {
        ListenableFutureTask<Object> future = ListenableFutureTask.create(task, null);
        future.run();
        return future;
    }
}
