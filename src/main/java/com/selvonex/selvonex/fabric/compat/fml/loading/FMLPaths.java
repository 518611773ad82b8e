/*
 * The single constant looks up Fabric Loader's config directory again on each get call, without
 * caching it.
 */
package com.selvonex.selvonex.fabric.compat.fml.loading;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
