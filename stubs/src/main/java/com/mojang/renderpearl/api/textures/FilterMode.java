// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR }
