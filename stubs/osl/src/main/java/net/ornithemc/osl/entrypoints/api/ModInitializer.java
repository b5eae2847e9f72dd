// Stand-in for Ornithe Standard Libraries' common mod initializer entrypoint, for building and running here.
package net.ornithemc.osl.entrypoints.api;

/**
 * Listed under the "init" entrypoint of a fabric.mod.json; run once at start-up.
 */
public interface ModInitializer {

	void init();
}
