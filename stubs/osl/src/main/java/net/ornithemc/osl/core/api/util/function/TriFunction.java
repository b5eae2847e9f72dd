// Stand-in for Ornithe Standard Libraries' three-argument function, for building and running here.
package net.ornithemc.osl.core.api.util.function;

public interface TriFunction<A, B, C, R> {
    R apply(A a, B b, C c);
}
