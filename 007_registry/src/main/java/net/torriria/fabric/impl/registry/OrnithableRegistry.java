/*
 * Lets a registry expose and replace its registration callback, which takes an integer, a key and
 * a value.
 */
package net.torriria.fabric.impl.registry;

import net.ornithemc.osl.core.api.util.function.TriFunction;

public interface OrnithableRegistry<K, V> {
	public TriFunction<Integer, K, V, Void> getRegisterFunction();

	public void setRegisterFunction(TriFunction<Integer, K, V, Void> function);
}
