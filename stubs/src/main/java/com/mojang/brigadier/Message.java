// Stand-in for the host (Brigadier), written from the mod's calls; not the real library.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
