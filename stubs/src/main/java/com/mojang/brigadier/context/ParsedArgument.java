// Stand-in for the host (Brigadier), written from the mod's calls; not the real library.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(int start, int end, T result) {
    public T getResult() { return result; }
}
