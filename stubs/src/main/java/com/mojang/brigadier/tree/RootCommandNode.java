// Stand-in for the host (Brigadier), written from the mod's calls; not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true); }

    @Override public String getName() { return ""; }
    @Override public String getUsageText() { return ""; }
    @Override public void parse(StringReader reader, CommandContext<S> context) {}
    @Override public ArgumentBuilder<S, ?> createBuilder() { throw new IllegalStateException("Cannot convert root into a builder"); }
    @Override protected int sortOrder() { return -1; }
}
