// Stand-in for Ornithe Standard Libraries' event type, for building and running here.
package net.ornithemc.osl.core.api.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Holds listeners in registration order; the invoker calls every one of them.
 */
public final class Event<T> {

	private final List<T> listeners = new ArrayList<>();
	private final T invoker;

	private Event(Function<List<T>, T> invokerFactory) {
		this.invoker = invokerFactory.apply(listeners);
	}

	public static Event<Runnable> runnable() {
		return new Event<>(listeners -> () -> {
			for (Runnable listener : listeners) {
				listener.run();
			}
		});
	}

	public void register(T listener) {
		if (listener == null) {
			throw new NullPointerException("listener");
		}
		listeners.add(listener);
	}

	public T invoker() {
		return invoker;
	}
}
