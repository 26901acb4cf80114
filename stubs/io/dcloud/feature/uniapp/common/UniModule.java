// Stand-in for the uni-app SDK, which no registry serves: only what StreamModule uses.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
}
