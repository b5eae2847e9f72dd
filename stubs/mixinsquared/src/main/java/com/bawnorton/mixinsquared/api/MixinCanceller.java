// Stand-in for MixinSquared's canceller type (a mixin library), for building the torriria API here.
package com.bawnorton.mixinsquared.api;

import java.util.List;

/** Asked once per mixin; true keeps that mixin from being applied. */
public interface MixinCanceller {
    boolean shouldCancel(List<String> targetClassNames, String mixinClassName);
}
