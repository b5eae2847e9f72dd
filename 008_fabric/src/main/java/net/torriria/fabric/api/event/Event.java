package net.torriria.fabric.api.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The one event type of the API: callbacks are kept in registration order, and the invoker, built
 * once from the live callback list, calls every one of them in that order.
 */
public final class Event<T> {

	private final List<T> callbacks = new ArrayList<>();
	private final T invoker;

	public Event(Function<List<T>, T> invokerFactory) {
		this.invoker = invokerFactory.apply(Collections.unmodifiableList(callbacks));
	}

	public void register(T callback) {
		if (callback == null) {
			throw new NullPointerException("callback");
		}
		callbacks.add(callback);
	}

	public T invoker() {
		return invoker;
	}
}
