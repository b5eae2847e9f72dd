// Stand-in for the game's thread executor (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import com.google.common.util.concurrent.ListenableFuture;

public interface class_2605 {
    /** Runs the task on the executor's thread; the future's get waits for it. */
    ListenableFuture<Object> method_6635(Runnable task);
}
