package com.allavel.client.core.media;

/**
 * Registers threads to run when the JVM exits. A seam so tests can watch the hook instead of
 * touching the real runtime.
 */
public interface HookRegistrar {

    /** Register an unstarted thread to run at JVM exit. */
    void add(Thread hook);

    /** Unregister a thread given to {@link #add}. */
    void remove(Thread hook);

    /**
     * The real runtime. Once shutdown has begun the runtime refuses both calls; that is
     * swallowed, so a late stop() still goes on to kill the helper.
     */
    HookRegistrar RUNTIME = new HookRegistrar() {
        @Override
        public void add(Thread hook) {
            try {
                Runtime.getRuntime().addShutdownHook(hook);
            } catch (IllegalStateException | IllegalArgumentException ignored) {
                // shutting down already, or this hook is registered
            }
        }

        @Override
        public void remove(Thread hook) {
            try {
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException ignored) {
                // shutdown in progress: the hook runs anyway
            }
        }
    };
}
